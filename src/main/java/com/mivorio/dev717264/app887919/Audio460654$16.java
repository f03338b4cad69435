/*
 * Listener given to a StreamInfoTask for one AudioItem of an Audio460654 activity: loaded metadata
 * goes to the activity together with that item, and only errors with code -3 or -1 store their
 * text in activity.lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460654$16 implements StreamInfoTask.LoadListener {
	final Audio460654 activity;
	final AudioItem item;

	Audio460654$16(Audio460654 audio460654, AudioItem audioitem) {
		activity = audio460654;
		item = audioitem;
	}

	@Override
    public final void onLoaded(TrackMetadata metadata) {
    	Audio460654.access$3100(activity, item, metadata);
    }

    @Override
    public final void onError(String errorText, int errorCode) {
    	if ((errorCode == -3) || (errorCode == -1)) {
    		activity.lastBadHtml = errorText;
    	}
    }    
}
