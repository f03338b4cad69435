package com.mivorio.dev717264.app887919;

/**
 * Fallback that shows only the track's own title and description, with the other fields blank.
 */
final class ResetRunnable implements Runnable {
  private Audio460671 this$0;
    private AudioItem track;

    ResetRunnable(Audio460671 paramAudio460671, AudioItem paramAudioItem)
    {
        this.this$0=paramAudio460671;
        this.track = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // The dialog is prepared before the fields are filled; Audio460671_TrackInfoCallback
        // prepares it after.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.track.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
