package com.mivorio.dev717264.app887919;

final class Audio460577_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460577 this$0;
    final AudioItem val$item;

    Audio460577_TrackInfoListener(Audio460577 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata richInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null richInfo blanks artist, album and year with empty strings rather than null. The
        // Shoutcast field is always blanked.
        if (richInfo != null) {
            this.this$0.trackInfoArtist = richInfo.artist;
            this.this$0.trackInfoAlbum = richInfo.album;
            this.this$0.trackInfoYear = richInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
