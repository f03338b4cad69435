/*
 * Holds one Audio460633 and one AudioItem and relays a single metadata result to showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

/**
 * Passes loaded metadata for one item back to the activity.
 */
final class Audio460633_StreamInfoListener
implements TrackInfoTask.Listener
{
	final Audio460633 audio;
	final AudioItem item;
	
	Audio460633_StreamInfoListener(Audio460633 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{
		// A failure keeps the item's uri in lastBadHtml, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			this.audio.lastBadHtml = this.item.uri;
		}
		// Called with every result, whether or not the empty() check above matched, so
		// showTrackInfo also receives the empty value.
		this.audio.showTrackInfo(this.item, metadata);
	}
}
