package com.mivorio.dev717264.app887919;

final class Audio460627$18
    implements Runnable
{

	final Audio460627 audio;
    final AudioItem item;

    Audio460627$18(Audio460627 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.dismissLoading();
        Audio460627.resetInfo(audio);
        // Fallback that shows only the item's title and description; the other fields are cleared
        // before the refresh.
        audio.title = item.title;
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.shoutcast = "";
        audio.description = item.description;
        audio.refreshInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
