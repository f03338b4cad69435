package com.mivorio.dev717264.app887919;

/**
 * Load callback bound to one activity and one item.
 */
final class Audio460754$16
	implements StreamInfoTask.LoadListener 
{
	
	final Audio460754 audio;
	final AudioItem item;

	Audio460754$16(Audio460754 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResultReceived(TrackMetadata trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onFailure(String html, int rc) {
		// Only these two codes keep the HTML in lastBadHtml; other failures are ignored.
		if(rc==-3 || rc==-1)  {
			audio.lastBadHtml = html;
		}
	}
}
