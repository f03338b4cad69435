/*
 * Fills the owning Audio460635's track-info fields for the captured AudioItem from a TrackInfo
 * result, then opens dialog 2 after removing dialog 3. Title and description always come from the
 * item, while artist, album and year come from the result or become empty strings when it is null.
 * Views and the dialog are refreshed before the dialog is shown.
 */
package com.mivorio.dev717264.app887919;

final class Audio460635$17 implements TrackInfoListener {
    final Audio460635 this$0;
    final AudioItem val$item;

    Audio460635$17(Audio460635 audio460635, AudioItem audioItem) {
        this.this$0 = audio460635;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
