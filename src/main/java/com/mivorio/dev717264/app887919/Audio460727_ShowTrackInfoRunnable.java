package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the item's title and description. Unlike Audio460727_TrackInfoCallback, it resets
 * the dialog before filling the fields.
 */
final class Audio460727_ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio460727.stopTrackInfoLoading(outer);
        Audio460727.resetTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio460727.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio460727 outer;
    private final AudioItem item;

    Audio460727_ShowTrackInfoRunnable(Audio460727 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
