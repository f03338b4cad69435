/*
 * Stream-info callback for one Audio460563 item. A result that is the very instance returned by
 * TrackMetadata.empty() marks the item as failed; in every case the result goes on to
 * showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

// implements TrackInfoTask.Listener

final class Audio460563_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460563 audio;
	final AudioItem item;
	/**
	 * Both fields are final, so the listener stays bound to one activity and one item for its
	 * whole life.
	 */
	Audio460563_StreamInfoListener(final Audio460563 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		// A failure stores the item's uri in lastBadHtml, so its status page is not asked again.
		if (TrackMetadata.empty() == metadata) {
			this.audio.lastBadHtml = this.item.uri;
		}
		// Passes the loaded metadata on together with the item this listener was created for.
		this.audio.showTrackInfo(this.item, metadata);
	}
}
