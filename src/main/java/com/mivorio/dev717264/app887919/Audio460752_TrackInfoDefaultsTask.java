/*
 * Shows dialog 2 for an item without looked-up metadata, after clearing the activity's track-info
 * fields and writing the item's values and blanks into them.
 */
package com.mivorio.dev717264.app887919;

final class Audio460752_TrackInfoDefaultsTask
    implements Runnable
{

    Audio460752_TrackInfoDefaultsTask(Audio460752 audio460752, AudioItem audioitem)
    {
        audio = audio460752;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Unlike the loaded case, the dialog is prepared before the fields are filled. Only title
        // and description come from the item.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        // The shoutcast field is blanked here as in the listener, so the views never keep an
        // earlier value.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Raised after updateTrackInfoViews and before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio460752 audio;
    final AudioItem item;
}
