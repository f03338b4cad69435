/*
 * Fallback Runnable that needs no lookup result. It is created per item by
 * Audio460595.createTrackInfoDefaultsTask and touches only the activity's track fields and
 * dialogs.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the item's title and description. Unlike the listener path,
 * prepareTrackInfoDialog runs before the fields are filled.
 */
final class Audio460595_TrackInfoDefaultsTask
    implements Runnable
{

    Audio460595_TrackInfoDefaultsTask(Audio460595 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before anything else, as on the listener and error paths.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Blanked so no values from an earlier track remain.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // showingTrackInfo is set only after the views are refreshed, right before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio460595 audio;
    final AudioItem item;
}
