/*
 * Shows Audio460677's track info dialog for an item using the item alone, with no lookup result.
 */
package com.mivorio.dev717264.app887919;

final class Audio460677_TrackInfoDefaultsTask
    implements Runnable
{

    final Audio460677 audio;
    final AudioItem item;

    /**
     * Used when no track info is available. Every field except title and description is blanked
     * before dialog 2 is shown.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Runs before any field is assigned, unlike the listener, which calls it just before
        // showDialog(2).
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The flag is set after updateTrackInfoViews, as in the listener, and before the dialog
        // opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio460677_TrackInfoDefaultsTask(Audio460677 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }
}
