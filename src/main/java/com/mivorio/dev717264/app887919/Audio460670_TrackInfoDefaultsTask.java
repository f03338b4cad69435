package com.mivorio.dev717264.app887919;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460670, AudioItem

final class Audio460670_TrackInfoDefaultsTask
    implements Runnable
{

    final Audio460670 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // This is the fallback when no track info is available. Artist, album, year and shoutcast
        // are cleared and only the item's own title and description are shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio460670_TrackInfoDefaultsTask(Audio460670 audio460670, AudioItem audioitem)
    {
        this$0 = audio460670;
        val$item = audioitem;
    }
}
