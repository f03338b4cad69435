/*
 * Fills the info fields of an Audio460731 when TrackInfo arrives for the captured track, then
 * shows dialog 2. It removes dialog 3 and unlocks rotation, takes the title and description from
 * the track and the artist, album and year from the TrackInfo, and calls habgModeChangeAllTracks.
 * It then sets showingTrackInfo and schedules the hide before showing the dialog.
 */
package com.mivorio.dev717264.app887919;

final class Audio460731$17 implements TrackInfoListener {
    final Audio460731 this$0;
    final AudioItem val$track;

    Audio460731$17(Audio460731 paramAudio460731, AudioItem paramAudioItem) {
        this.this$0 = paramAudio460731;
        this.val$track = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);

        this.this$0.unlockRotation();
        this.this$0.infoTitle= this.val$track.title;
        if (trackInfo != null) {
            this.this$0.infoArtist= trackInfo.artist;
            this.this$0.infoAlbum= trackInfo.album;
            this.this$0.infoYear= trackInfo.year;
        }
        else {
            this.this$0.infoArtist= "";
            this.this$0.infoAlbum= "";
            this.this$0.infoYear= "";
        }
        this.this$0.infoShoutcast= "";
        this.this$0.infoDescription= this.val$track.description;
        this.this$0.habgModeChangeAllTracks();
        this.this$0.showingTrackInfo= true;
        this.this$0.scheduleInfoHide();
        this.this$0.showDialog(2);
    }

}
