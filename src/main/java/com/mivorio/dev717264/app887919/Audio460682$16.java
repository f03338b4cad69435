/*
 * Forwards track-loader results to Audio460682: metadata goes to showTrackInfo for the captured
 * item, and error messages at positions -3 or -1 are kept in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460682$16 implements TrackLoader.ResultListener {
    final Audio460682 audio;
    final AudioItem item;
    Audio460682$16(Audio460682 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata meta) {
	    audio.showTrackInfo(item, meta);
    }
	@Override
	public final void onError(String message, int position) {
		if (position == -3 || position == -1) {
			audio.lastBadHtml = message;
		}
	}
}
