/*
 * Relays one AudioItem's metadata result to Audio460636.showTrackInfo, storing the item's uri in
 * mLastFailedHtml when the result is the reference TrackMetadata.empty() returns.
 */
package com.mivorio.dev717264.app887919;

final class Audio460636_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460636 activity;
	final AudioItem item;
	
	Audio460636_StreamInfoListener(final Audio460636 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata result) {
		// A failure keeps the stream's url, so it is not asked again.
		if (result == TrackMetadata.empty())
			activity.mLastFailedHtml = item.uri;
		// Reached on both branches.
		activity.showTrackInfo(item, result);
	}
}
