/*
 * Fills the track-info dialog fields of Audio460682 from a received TrackInfo, then shows dialog 2
 * after removing dialog 3 and the old track loader.
 */
package com.mivorio.dev717264.app887919;

final class Audio460682$17 implements TrackInfoListener {
    final Audio460682 audio;
	final AudioItem item;
    Audio460682$17(Audio460682 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.removeTracksOldTrackLoader();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.clearTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

}
