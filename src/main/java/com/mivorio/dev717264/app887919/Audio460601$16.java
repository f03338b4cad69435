/*
 * Passes a track result, with the bound activity and item, to Audio460601.showTrackInfo. An error
 * with code -3 or -1 stores its message in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460601$16 implements TrackLoader.ResultListener {
    final Audio460601 activity;
    final AudioItem item;

    Audio460601$16(Audio460601 audio460601, AudioItem audioitem) {
	    activity = audio460601;
	     item = audioitem;
	}

    @Override
    public final void onResult(TrackLoaderResult result) { 
        Audio460601.showTrackInfo(activity, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = message;
        }
    }
}
