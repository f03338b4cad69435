package com.mivorio.dev717264.app887919;

final class Audio460719$16 implements TrackLoader.ResultListener {
	final Audio460719 activity;
	final AudioItem item;

	Audio460719$16(Audio460719 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoadFailed(String safeUrl, int reason) {
		// Only reason codes -3 and -1 record the URL in lastBadHtml. Other codes are ignored.
		if (reason == -3 || reason == -1) {
			activity.lastBadHtml = safeUrl;
		}
	}

	@Override
	public final void onTrackListReady(TrackInfo2 info2) {
		Audio460719.access$3100(activity, item, info2);
	}
}
