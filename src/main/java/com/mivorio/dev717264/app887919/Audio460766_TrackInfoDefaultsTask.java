package com.mivorio.dev717264.app887919;

	final class Audio460766_TrackInfoDefaultsTask
		implements Runnable
	{

		@Override
		public final void run()
		{
			// This path has no track info, so every text field except the title is
			// cleared. prepareTrackInfoDialog runs before the fields are set.
			this$0.removeDialog(3);
			this$0.resetTrackInfo();
			this$0.prepareTrackInfoDialog();
			this$0.trackInfoTitle = val$item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoUrl = "";
			this$0.updateTrackInfoViews();
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}

		final Audio460766 this$0;
		final AudioItem val$item;

	Audio460766_TrackInfoDefaultsTask(Audio460766 audio460766, AudioItem audioitem)
	{
		this$0 = audio460766;
		val$item = audioitem;
	}
	}
