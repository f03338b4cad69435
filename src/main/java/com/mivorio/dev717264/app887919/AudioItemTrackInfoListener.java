package com.mivorio.dev717264.app887919;

final class AudioItemTrackInfoListener implements TrackInfoListener
{
    final Audio460716 outer;
    final AudioItem item;

    AudioItemTrackInfoListener(Audio460716 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is dismissed before the fields are rebuilt and dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio460716.clearTrackInfo(outer);
        this.outer.trackInfoTitle = item.title;
        // When info is null, the fields are set to empty strings so no values from the previous
        // track remain.
        if(info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        Audio460716.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        // resetTrackInfoFields runs after the views are updated here, whereas AudioItemRunnable
        // calls it before setting the fields.
        Audio460716.resetTrackInfoFields(this.outer);
        this.outer.showDialog(2);
    }
}
