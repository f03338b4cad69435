/*
 * Handles a finished track-info lookup for one AudioItem: removes dialog 3, copies the item's
 * title and description plus the loaded artist, album and year into Audio460600, clears the
 * shoutcast field, marks track info as showing, then opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * A TrackInfoListener implementation that fills in the track info and shows it.
 */
final class Audio460600$17 implements TrackInfoListener {
	final Audio460600		audio;
	final AudioItem			audioItem;
	
	Audio460600$17(Audio460600 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.setTrackInfoResources();
		audio.trackInfoTitle = audioItem.title;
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
		audio.trackInfoDescription = audioItem.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}
}
