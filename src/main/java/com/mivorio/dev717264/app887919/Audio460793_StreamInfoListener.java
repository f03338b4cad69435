/*
 * Receives the TrackInfoTask result for one stream item on an Audio460793 screen, records a failed
 * lookup, and then passes the metadata to the screen for display.
 */
package com.mivorio.dev717264.app887919;

final class Audio460793_StreamInfoListener implements TrackInfoTask.Listener
{
	final Audio460793 owner;
	final AudioItem item;

	Audio460793_StreamInfoListener(Audio460793 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata)
	{
		// A failure keeps the stream's uri in lastBadHtml, so it is not asked again.
		if (trackmetadata == TrackMetadata.empty())
		{
			owner.lastBadHtml = item.uri;
		}
		owner.showTrackInfo(item, trackmetadata);
	}
}
