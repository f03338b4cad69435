package com.mivorio.dev717264.app887919;

final class Audio460793$18
	implements Runnable
{

	final Audio460793 this$0;
	final AudioItem item;

	Audio460793$18(Audio460793 audio, AudioItem audioitem)
	{
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same fields as the track-info callback, but every tag is blank since no metadata was
		// fetched.
		this$0.removeDialog(3);
		Audio460793.access$4900(this$0);
		Audio460793.access$5100(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audio460793.access$4700(this$0);
		this$0.infoLoaded = true;
		this$0.showDialog(2);
	}
}
