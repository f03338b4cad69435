package com.mivorio.dev717264.app887919;

/**
 * Forwards stream info results for one item to the activity.
 */
final class Audio460700$16 implements StreamInfoTask.LoadListener {
final Audio460700 audio;
final AudioItem item;
    Audio460700$16(Audio460700 a, AudioItem i) {
        audio = a; item = i;
    }
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		audio.onTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML. All other errors are ignored.
		if (error == -3 || error == -1) {
			audio.lastBadHtml = html;
		}
	}
}
