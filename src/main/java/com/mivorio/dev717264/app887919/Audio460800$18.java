package com.mivorio.dev717264.app887919;

final class Audio460800$18 implements Runnable 
{
    final Audio460800 audio;
    final AudioItem item;

    Audio460800$18(Audio460800 audio_, AudioItem item_) 
	{
        audio = audio_;
        item = item_;
    }

    /**
     * Fallback path with no track info: every tag is blank and only the title and duration come
     * from the item.
     */
    @Override
    public final void run() 
	{
        audio.removeDialog(3);
        Audio460800.access$4900(audio);
        Audio460800.access$5100(audio);
		audio.trackTitle = item.title;
		audio.artist = "";
		audio.album = "";
		audio.year = "";
		audio.genre = "";
		audio.duration = item.duration;
        Audio460800.access$4700(audio);
		audio.loaded = true;

		audio.showDialog(2);
    }
}
