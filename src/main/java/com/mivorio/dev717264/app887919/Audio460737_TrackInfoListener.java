/*
 * Turns the TrackMetadata of a lookup for one item into screen 460737's track fields. Title and
 * uri come from the item, artist, album and genre from the metadata, and the description is always
 * blank. It then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

class Audio460737_TrackInfoListener
        implements TrackInfoTask.Listener
{
    final Audio460737 activity;
    final AudioItem item;

    @Override
    public void onTrackInfo (TrackMetadata trackInfo) {
        // Dialog 3 is removed before the info dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();

        activity.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and genre blank rather than null.
        // showingTrackInfo is set only after the text views are filled.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoGenre = trackInfo.genre;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        // Description is cleared in both branches and is never filled from trackInfo on this
        // screen.
        activity.trackInfoDescription = "";
        activity.trackInfoUrl = item.uri;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // The dialog is prepared only after the fields are written and the views refreshed, the
        // reverse of the defaults task's order.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio460737_TrackInfoListener (Audio460737 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
