/*
 * Listener bound to one Audio460797 and one AudioItem. Loaded metadata is passed along with that
 * item to access$3100. Error codes -3 and -1 store the HTML in lastBadHtml; any other error code
 * is ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460797$16 implements StreamInfoTask.LoadListener {
	final Audio460797 this$0;
	final AudioItem val$a;

	Audio460797$16(Audio460797 audio460797, AudioItem ai) {
		this$0 = audio460797;
		val$a = ai;
	}

	@Override
	public final void onLoaded(TrackMetadata trackMetadata) {
		Audio460797.access$3100(this$0, val$a, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if  (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = html;
		}
	}

}
