/*
 * Listens for the result of one item's track lookup. A result goes to the outer screen with the
 * item; error codes -3 and -1 record the failing URL.
 */
package com.mivorio.dev717264.app887919;

final class Audio460789$16 implements TrackLoader.ResultListener {
	final Audio460789 outer;
	final AudioItem item;

	Audio460789$16(Audio460789 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadUrl = url;
		}
	}
}
