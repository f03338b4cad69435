/*
 * Receives track metadata and fills the activity's track-info fields with it, taking title and
 * description from the AudioItem and leaving Shoutcast blank, then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class AudioItemTrackInfoListener implements TrackInfoTask.Listener
{
    final Audio460716 outer;
    final AudioItem item;

    AudioItemTrackInfoListener(Audio460716 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        this.outer.removeDialog(3);
        outer.resetTrackInfo();
        this.outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than left from an earlier track.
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
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the views are updated here, whereas AudioItemRunnable
        // calls it before setting the fields.
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
