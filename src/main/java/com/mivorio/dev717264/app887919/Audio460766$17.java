package com.mivorio.dev717264.app887919;

	final class Audio460766$17
		implements TrackInfoListener
	{

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			// When track info is missing, artist, album and year are set to empty instead of
			// keeping values from the previous track. mAutoPlay is set before access$5100 runs.
			this$0.removeDialog(3);
			Audio460766.access$4900(this$0);
			this$0.mName = val$item.name;
			if (trackinfo != null)
			{
				this$0.mArtist = trackinfo.artist;
				this$0.mAlbum = trackinfo.album;
				this$0.mYear = trackinfo.year;
			} else
			{
				this$0.mArtist = "";
				this$0.mAlbum = "";
				this$0.mYear = "";
			}
			this$0.mDownloadUrl = "";
			this$0.mIconUrl = val$item.iconUrl;
			Audio460766.access$4700(this$0);
			this$0.mAutoPlay = true;
			Audio460766.access$5100(this$0);
			this$0.showDialog(2);
		}

		final Audio460766 this$0;
		final AudioItem val$item;

	Audio460766$17(Audio460766 audio460766, AudioItem audioitem)
	{
		this$0 = audio460766;
		val$item = audioitem;
	}
	}
