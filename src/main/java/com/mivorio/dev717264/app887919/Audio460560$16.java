/*
 * Forwards loaded metadata for one item to the activity's track-info display. For error codes -3
 * and -1 it stores the failing URL in the activity's lastHtml field and ignores any other code.
 */
package com.mivorio.dev717264.app887919;

final class Audio460560$16 implements TrackMetadataLoader.LoadListener {
	final Audio460560 activity;
	final AudioItem item;

	Audio460560$16(Audio460560 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackRef) {
		activity.showTrackInfo(item, trackRef);
	}

	@Override
	public final void onTrackError(String url, int error) {
		switch (error) {
			case -3:
				activity.lastHtml = url;
				break;
			case -1:
				activity.lastHtml = url;
				break;
		}
	}

}
