package com.mivorio.dev717264.app887919;

final class Audio460793$17 implements TrackInfoListener
{
	final Audio460793 this$0;
	final AudioItem item;

	Audio460793$17(Audio460793 audio, AudioItem audioitem)
	{
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio460793.access$4900(this$0);
		this$0.infoTitle = item.title;
		// With no track info, artist, album and genre are emptied so values from an earlier item
		// are not shown.
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// Comment is always cleared.
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audio460793.access$4700(this$0);
		this$0.infoLoaded = true;
		Audio460793.access$5100(this$0);
		this$0.showDialog(2);
	}
}
