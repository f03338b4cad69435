package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the title and URL and all other fields blanked. Here access$5100 runs
 * before the fields are set.
 */
final class Audio460556$18
    implements Runnable
{

    final Audio460556 this$0;
    final AudioItem val$item;

    Audio460556$18(Audio460556 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio460556.access$4900(this$0);
        Audio460556.access$5100(this$0);
        this$0.track = val$item.title;
        this$0._artist = "";
        this$0._album = "";
        this$0._year = "";
        this$0._shoutcast = "";
        this$0._url = val$item.url;
        Audio460556.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
