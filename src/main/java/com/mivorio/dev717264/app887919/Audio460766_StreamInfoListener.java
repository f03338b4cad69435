/*
 * Reports a finished track info lookup to the owning activity, always together with the item given
 * at construction.
 */
package com.mivorio.dev717264.app887919;

	/**
	 * This result listener is bound to one AudioItem, and loaded metadata is passed on together
	 * with that item.
	 */
	final class Audio460766_StreamInfoListener
		implements TrackInfoTask.Listener
	{

		/**
		 * A reference comparison with empty() decides the lastBadHtml update; a null result skips
		 * it and still reaches showTrackInfo.
		 */
		@Override
		public final void onTrackInfo(TrackMetadata trackmetadata)
		{
			// A failed lookup keeps the item's uri, so it is not asked again
			if (trackmetadata == TrackMetadata.empty())
			{
				owner.lastBadHtml = item.uri;
			}
			owner.showTrackInfo(item, trackmetadata);
		}

		final Audio460766 owner;
		final AudioItem item;

	Audio460766_StreamInfoListener(Audio460766 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	}
