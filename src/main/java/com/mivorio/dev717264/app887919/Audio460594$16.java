/*
 * Passes a track loader's result for one item to the activity's track info display, and on some
 * error codes stores the returned value on the activity.
 */
package com.mivorio.dev717264.app887919;

final class Audio460594$16 implements TrackLoader.ResultListener {
	Audio460594$16(final Audio460594 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackLoaderResult ti) {
		audio.showTrackInfo(item, ti);
	}
	
	final Audio460594 audio;
	
	final AudioItem item;

	@Override
	public final void onError(String value, int errorCode) {
		//only these codes keep the value
		if( errorCode == -3 || errorCode == -1 ){
			// This overwrites any earlier stored value; other error codes leave it as it was.
			audio.lastBadHtml = value;
		}
	}
}
