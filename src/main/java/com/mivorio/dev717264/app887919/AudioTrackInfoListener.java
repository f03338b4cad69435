/*
 * Copies an item's title and uri, plus artist, album and genre from the received metadata (empty
 * strings when the metadata is null), into audio's track-info fields, then prepares and shows
 * dialog 2 after dialog 3 is removed.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the track fields of audio from the received info, sets showingTrackInfo, then shows dialog
 * 2.
 */
final class AudioTrackInfoListener implements TrackInfoTask.Listener {
    final Audio460756 audio;
    final AudioItem item;

    AudioTrackInfoListener(final Audio460756 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
    	audio.removeDialog(3);
    	audio.resetTrackInfo();
    	audio.trackInfoTitle = item.title;
	   	if (trackInfo != null) {
	   		audio.trackInfoArtist = trackInfo.artist;
	   		audio.trackInfoAlbum = trackInfo.album;
	   		audio.trackInfoGenre = trackInfo.genre;
	   	} else {
	   		audio.trackInfoArtist = "";
	   		audio.trackInfoAlbum = "";
	   		audio.trackInfoGenre = "";
	   	}
	   	audio.trackInfoComment = "";
	   	audio.trackInfoUrl = item.uri;
    	audio.updateTrackInfoViews();
    	// Set after the views are updated and before the dialog is prepared and shown.
    	audio.showingTrackInfo = true;
    	audio.prepareTrackInfoDialog();
    	audio.showDialog(2);
    }
}
