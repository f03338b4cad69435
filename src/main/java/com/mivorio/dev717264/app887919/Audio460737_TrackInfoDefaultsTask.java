/*
 * Fallback view for screen 460737 when no metadata is used. Only the item's title and uri reach
 * the fields, the rest are blanked, and dialog 2 opens with showingTrackInfo raised.
 */
package com.mivorio.dev717264.app887919;

class Audio460737_TrackInfoDefaultsTask
        implements Runnable
{
    final Audio460737 activity;
    final AudioItem item;

    @Override
    public void run () {
        activity.removeDialog(3);
        activity.resetTrackInfo();

        // Fallback without track info: every field except title and URL is blank. Unlike the
        // listener path, prepareTrackInfoDialog runs before the fields are filled.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        // Description is blanked here rather than taken from the item, the same as in this
        // screen's listener.
        activity.trackInfoDescription = "";
        activity.trackInfoUrl = item.uri;
        activity.updateTrackInfoViews();
        // The flag is raised before showDialog(2) is called.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio460737_TrackInfoDefaultsTask (Audio460737 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
