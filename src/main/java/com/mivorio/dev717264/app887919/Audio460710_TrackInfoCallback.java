/*
 * The listener is bound to one activity and item when it is constructed. When the lookup finishes
 * it calls clearTrackInfo, writes new values into the activity's track info fields and refreshes
 * the views. It then runs prepareTrackInfoDialog and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills in the track info for an item once it has been looked up and shows
 * the track info dialog.
 */
final class Audio460710_TrackInfoCallback implements TrackInfoListener {

    final Audio460710 activity;
    final AudioItem item;

    Audio460710_TrackInfoCallback(Audio460710 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onLoaded(final TrackInfo info) {

        this.activity.removeDialog(3);
        Audio460710.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;

        // When info is null, artist, album and year are set to empty strings. None of them stays
        // null or keeps the values of the previous track.
        if ( info != null ) {

            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;

        }

        else {

            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";

        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        Audio460710.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio460710.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);

    }

}
