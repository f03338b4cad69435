/*
 * Receives one item's lookup result. When it is the very instance returned by
 * TrackMetadata.empty(), the uri is stored in lastBadHtml, and showTrackInfo always runs
 * afterwards.
 */
package com.mivorio.dev717264.app887919;

/**
 * Load callback bound to one activity and one item.
 */
final class Audio460754_StreamInfoListener
	implements TrackInfoTask.Listener 
{
	
	final Audio460754 audio;
	final AudioItem item;

	Audio460754_StreamInfoListener(Audio460754 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		// A failure keeps the item's uri in lastBadHtml, so it is not asked again.
		if(trackMetadata == TrackMetadata.empty())  {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, trackMetadata);
	}
}
