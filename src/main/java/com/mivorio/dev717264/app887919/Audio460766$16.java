package com.mivorio.dev717264.app887919;

	/**
	 * This result listener is bound to one AudioItem, and loaded metadata is passed on together
	 * with that item.
	 */
	final class Audio460766$16
		implements TrackLoader.ResultListener
	{

		@Override
		public final void onMetadataLoaded(TrackMetadata trackmetadata)
		{
			Audio460766.access$3100(this$0, val$item, trackmetadata);
		}

		@Override
		public final void onError(String s, int i)
		{
			// Only these result codes keep their message
			if (i == -3 || i == -1)
			{
				this$0.mErrorMessage = s;
			}
		}

		final Audio460766 this$0;
		final AudioItem val$item;

	Audio460766$16(Audio460766 audio460766, AudioItem audioitem)
	{
		this$0 = audio460766;
		val$item = audioitem;
	}
	}
