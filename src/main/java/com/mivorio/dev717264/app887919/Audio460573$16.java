/*
 * Result listener bound to an Audio460573 and one AudioItem: it passes loaded metadata, with the
 * item, to access$3100, and on error codes -3 or -1 keeps the message in lastBadHtml; other codes
 * are ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460573$16 implements TrackLoader.ResultListener {
	final Audio460573 this$0;
	final AudioItem val$item;

	Audio460573$16(Audio460573 audio460573, AudioItem audioitem) {
		this$0 = audio460573;
		val$item = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata trackMetadata) {
		Audio460573.access$3100(this$0, val$item, trackMetadata);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
