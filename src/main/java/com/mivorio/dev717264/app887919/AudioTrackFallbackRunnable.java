package com.mivorio.dev717264.app887919;

/**
 * Leaves the same fields as AudioTrackInfoListener with null info. Here access$5100 runs before
 * the fields are filled.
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
    	Audio460756.access$4900(audio);
    	Audio460756.access$5100(audio);
    	audio.trackTitle = item.title;
   		audio.trackArtist = "";
   		audio.trackAlbum = "";
   		audio.trackGenre = "";
    	audio.trackComment = "";
    	audio.trackUrl = item.url;
    	Audio460756.access$4700(audio);
    	audio.trackInfoLoaded = true;
    	audio.showDialog(2);
	}
}
