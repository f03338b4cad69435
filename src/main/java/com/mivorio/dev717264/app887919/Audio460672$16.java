/*
 * Passes metadata read for one audio item back to its Audio460672 owner and keeps error text only
 * for some codes.
 */
package com.mivorio.dev717264.app887919;

final class Audio460672$16 implements TrackMetadataReader.Listener {
	final Audio460672 this$0;
	final AudioItem item;

	Audio460672$16(final Audio460672 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		Audio460672.access$3100(this.this$0, this.item, trackMetadata);
	}

	@Override
	public final void onError(final String s, final int n) {
		// Only codes -3 and -1 store the message; other codes leave lastBadHtml unchanged.
		if (n == -3 || n == -1) {
			this.this$0.lastBadHtml = s;
		}
	}
}
