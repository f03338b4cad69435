package com.mivorio.dev717264.app887919;

/**
 * Leaves the same fields as AudioTrackInfoListener with null info. Here prepareTrackInfoDialog runs
 * before the fields are filled.
 */
final class AudioTrackFallbackRunnable implements Runnable {
    final Audio460756 audio;
    final AudioItem item;

    AudioTrackFallbackRunnable(final Audio460756 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
    	audio.resetTrackInfo();
    	audio.prepareTrackInfoDialog();
    	audio.trackInfoTitle = item.title;
   		audio.trackInfoArtist = "";
   		audio.trackInfoAlbum = "";
   		audio.trackInfoGenre = "";
    	audio.trackInfoComment = "";
    	audio.trackInfoUrl = item.uri;
    	audio.updateTrackInfoViews();
    	audio.showingTrackInfo = true;
    	audio.showDialog(2);
	}
}
