/*
 * Receives a TrackLoader result for one AudioItem and passes the metadata to the outer
 * Audio460772's showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

final class Audio460772$16 implements TrackLoader.ResultListener {
	final Audio460772 outer;
	final AudioItem item;

	Audio460772$16(Audio460772 arg0, AudioItem arg1) {
		super();
		this.outer = arg0;
		this.item = arg1;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String response, int responseCode) {
		// The response text is kept in lastBadHtml only for response codes -3 and -1; any other
		// error is ignored.
		if (responseCode == -3 || responseCode == -1)
			outer.lastBadHtml = response;
	}
}
