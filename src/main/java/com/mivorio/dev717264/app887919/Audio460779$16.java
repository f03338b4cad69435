/*
 * Passes a TrackLoader result for one AudioItem to the held Audio460779 through showTrackInfo. On
 * error code -3 or -1 it stores the failing url in lastBadHtml instead.
 */
package com.mivorio.dev717264.app887919;

final class Audio460779$16 implements TrackLoader.ResultListener {
    final Audio460779 audio;
    final AudioItem item;

    Audio460779$16(final Audio460779 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		audio.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Any other error code is dropped with no change.
		if(errorCode == -3 
				|| errorCode  == -1) {
			this.audio.lastBadHtml = url;
		}
	}
}
