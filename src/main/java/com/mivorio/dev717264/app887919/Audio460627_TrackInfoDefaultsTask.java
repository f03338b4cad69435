/*
 * Runnable that opens dialog 2 for one AudioItem using only its title and description, after
 * removing dialog 3 and resetting and preparing the activity's track info state.
 */
package com.mivorio.dev717264.app887919;

final class Audio460627_TrackInfoDefaultsTask
    implements Runnable
{

	final Audio460627 audio;
    final AudioItem item;

    Audio460627_TrackInfoDefaultsTask(Audio460627 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Called before the fields are filled and before showingTrackInfo is set, the reverse of
        // the order in Audio460627_TrackInfoListener.
        audio.prepareTrackInfoDialog();
        // Fallback that shows only the item's title and description; the other fields are cleared
        // before the refresh.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
