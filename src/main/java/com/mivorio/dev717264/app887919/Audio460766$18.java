package com.mivorio.dev717264.app887919;

	final class Audio460766$18
		implements Runnable
	{

		@Override
		public final void run()
		{
			// This path has no track info, so every text field except the name and icon is
			// cleared. access$5100 runs before the fields are set.
			this$0.removeDialog(3);
			Audio460766.access$4900(this$0);
			Audio460766.access$5100(this$0);
			this$0.mName = val$item.name;
			this$0.mArtist = "";
			this$0.mAlbum = "";
			this$0.mYear = "";
			this$0.mDownloadUrl = "";
			this$0.mIconUrl = val$item.iconUrl;
			Audio460766.access$4700(this$0);
			this$0.mAutoPlay = true;
			this$0.showDialog(2);
		}

		final Audio460766 this$0;
		final AudioItem val$item;

	Audio460766$18(Audio460766 audio460766, AudioItem audioitem)
	{
		this$0 = audio460766;
		val$item = audioitem;
	}
	}
