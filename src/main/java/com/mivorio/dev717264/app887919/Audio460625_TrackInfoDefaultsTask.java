package com.mivorio.dev717264.app887919;

final class Audio460625_TrackInfoDefaultsTask
	implements Runnable
{

	final Audio460625 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		// Same fields as $17 with no metadata, so artist, album and year are blanked.
		// prepareTrackInfoDialog runs before showingTrackInfo is set.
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

	Audio460625_TrackInfoDefaultsTask(Audio460625 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}
}
