/*
 * Runnable that shows dialog 2 for the captured track with only its title and description,
 * blanking the artist, album, year and shoutcast fields. Unlike the TrackInfo callback, it
 * schedules the info hide before setting the fields.
 */
package com.mivorio.dev717264.app887919;

final class Audio460731$18 implements Runnable {
    final Audio460731 this$0;
    final AudioItem val$track;

    Audio460731$18(Audio460731 paramAudio460731, AudioItem paramAudioItem) {
        this.this$0 = paramAudio460731;
        this.val$track = paramAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);

        this.this$0.unlockRotation();
        this.this$0.scheduleInfoHide();

        this.this$0.infoTitle= this.val$track.title;
        this.this$0.infoArtist= "";
        this.this$0.infoAlbum= "";
        this.this$0.infoYear= "";
        this.this$0.infoShoutcast= "";
        this.this$0.infoDescription= this.val$track.description;
        this.this$0.habgModeChangeAllTracks();
        this.this$0.showingTrackInfo= true;
        this.this$0.showDialog(2);
    }
}
