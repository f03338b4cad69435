/*
 * Shows dialog 2 with track info built from the AudioItem alone. It removes dialog 3, resets the
 * state and prepares the dialog first. It then sets title and description from the item and blanks
 * genre, artist, album and comment. No year field is assigned on this screen's paths.
 */
package com.mivorio.dev717264.app887919;

final class Audio460642_TrackInfoDefaultsTask
    implements Runnable
{

    final Audio460642 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoGenre = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        // The views are refreshed from these values before the flag is raised and dialog 2 is
        // shown.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio460642_TrackInfoDefaultsTask(Audio460642 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
