package com.mivorio.dev717264.app887919;

final class Audio460793_TrackInfoDefaultsTask
	implements Runnable
{

	final Audio460793 this$0;
	final AudioItem item;

	Audio460793_TrackInfoDefaultsTask(Audio460793 audio, AudioItem audioitem)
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
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoGenre = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
