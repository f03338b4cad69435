package com.mivorio.dev717264.app887919;

final class Audio460636$16 implements TrackLoader.ResultListener {
	final Audio460636 activity;
	final AudioItem val$a;
	
	Audio460636$16(final Audio460636 activity, final AudioItem item) {
		this.activity = activity;
		val$a = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 result) {
		activity.showTrackInfo(val$a, result);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the failed HTML. Other errors leave mLastFailedHtml
		// unchanged.
		if ((status == -3) || (status == -1))
			activity.mLastFailedHtml = html;
	}
}
