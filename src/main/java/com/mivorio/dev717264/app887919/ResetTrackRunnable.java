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
        // Same result as TrackInfoCallback with no track info: artist, album and year are always
        // blank. The display is reset before the fields are filled.
        audio.removeDialog(3);
        Audio460653.clearTrackInfoState(audio);
        Audio460653.resetPlaybackDisplay(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio460653.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio460653 audio;
    private final AudioItem item;
}
