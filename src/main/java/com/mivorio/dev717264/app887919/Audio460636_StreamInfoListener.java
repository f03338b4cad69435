package com.mivorio.dev717264.app887919;

final class Audio460636_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460636 activity;
	final AudioItem val$a;
	
	Audio460636_StreamInfoListener(final Audio460636 activity, final AudioItem item) {
		this.activity = activity;
		val$a = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata result) {
		// A failure keeps the stream's url, so it is not asked again.
		if (result == TrackMetadata.empty())
			activity.mLastFailedHtml = val$a.uri;
		activity.showTrackInfo(val$a, result);
	}
}
