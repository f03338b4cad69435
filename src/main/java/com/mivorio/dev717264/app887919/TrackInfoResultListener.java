/*
 * Receives loaded track information and copies it into the Audio460584 screen state, then swaps
 * its dialogs. When info is null, artist, album and year are blanked, while title and description
 * always come from the item.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoResultListener implements TrackInfoListener {
	final AudioItem item;
	final Audio460584 audio;

	TrackInfoResultListener(final Audio460584 audio, final AudioItem item)
	{
		super();
		
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.finishTrackInfoLoading();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoState();
		audio.showDialog(2);
	}
}
