package com.mivorio.dev717264.app887919;

final class Audio460806_TrackInfoListener implements TrackInfoTask.Listener {
    final AudioItem val$item;
    final Audio460806 this$0;

    Audio460806_TrackInfoListener(Audio460806 audio460806, AudioItem audioItem) {
        this.this$0 = audio460806;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Fields are filled after resetTrackInfo so the reset does not wipe them. A null info
        // gives empty strings rather than nulls for artist, album and year.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always empty for an item's track info.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are filled and showingTrackInfo is set.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
