/*
 * Forwards the result of a stream lookup for one item to the owning Audio460736. If the result is
 * the very instance TrackMetadata.empty() returns, it first records the item's uri.
 */
package com.mivorio.dev717264.app887919;

/**
 * Result callback for resolving one track's metadata for this owner and item.
 */
final class Audio460736_StreamInfoListener implements TrackInfoTask.Listener {

	final Audio460736 audio;
	final AudioItem item;
	
	Audio460736_StreamInfoListener(Audio460736 owner, AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
			
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A failure records the item's uri in lastBadHtml, so it is not asked again.
		if(metadata == TrackMetadata.empty())
		{
			audio.lastBadHtml = item.uri;
		}
		// Called whether or not the result was empty.
		audio.showTrackInfo(item, metadata);
	}

}
