/*
 * Receives a TrackLoader result for one AudioItem and hands it to Audio460576.showTrackInfo, and
 * on some errors records the station URL on the owner.
 */
package com.mivorio.dev717264.app887919;

final class Audio460576$16 implements TrackLoader.ResultListener {
	final Audio460576 owner;
	final AudioItem item;

	Audio460576$16(Audio460576 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata meta) {
		Audio460576.showTrackInfo(owner, item, meta);
	}

	@Override
	public final void onError(String stationUrl, int reason) {
		// Only reason codes -3 and -1 store the URL in lastBadHtml; every other code is ignored.
		if (reason == -3 || reason == -1) {
			owner.lastBadHtml = stationUrl;
		}
	}
}
