package com.mivorio.dev717264.app887919;

final class ResetTrackRunnable
    implements Runnable
{
 
    ResetTrackRunnable(Audio460653 audio460653, AudioItem audioItem)
    {
        audio = audio460653;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same result as Audio460653_TrackInfoCallback with no track info: artist, album and year
        // are always blank. The dialog is prepared before the fields are filled.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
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

    private final Audio460653 audio;
    private final AudioItem item;
}
