/*
 * Receives StreamInfoTask results for one AudioItem of an Audio460675 activity: loaded metadata is
 * passed on together with the item, and error codes -1 and -3 store the failing URL in
 * lastBad7Html.
 */
package com.mivorio.dev717264.app887919;

final class Audio460675$16 implements StreamInfoTask.LoadListener {
	final Audio460675 activity;
	final AudioItem item;
	
	Audio460675$16(Audio460675 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio460675.access$3100(activity, item, metadata);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Every other error code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBad7Html = url;
		}
	}
}
