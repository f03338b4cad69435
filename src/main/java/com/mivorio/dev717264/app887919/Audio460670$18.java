package com.mivorio.dev717264.app887919;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460670, AudioItem

final class Audio460670$18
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
        Audio460670.access$4900(this$0);
        Audio460670.access$5100(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio460670.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio460670$18(Audio460670 audio460670, AudioItem audioitem)
    {
        this$0 = audio460670;
        val$item = audioitem;
    }
}
