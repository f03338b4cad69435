package com.mivorio.dev717264.app887919;

final class Audio460800$17 implements TrackInfoListener 
{
    final Audio460800 audio;
    final AudioItem item;

    Audio460800$17(Audio460800 audio_, AudioItem item_) 
	{
        audio = audio_;
        item = item_;
    }

    /**
     * If trackInfo is null, artist, album and year are blanked. Genre is always blank and the
     * duration always comes from the item. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) 
	{
		audio.removeDialog(3);
        Audio460800.access$4900(audio);

		audio.trackTitle = item.title;
		if (trackInfo != null) 
		{
			audio.artist = trackInfo.artist;
			audio.album = trackInfo.album;
			audio.year = trackInfo.year;

		} 
		else 
		{
			audio.artist = "";
			audio.album = "";
			audio.year = "";
		}

		audio.genre = "";
		audio.duration = item.duration;
        Audio460800.access$4700(audio);

		audio.loaded = true;
        Audio460800.access$5100(audio);

		audio.showDialog(2);
    }
}
