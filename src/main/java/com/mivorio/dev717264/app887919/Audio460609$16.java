/*
 * A track-load result listener bound to one activity and audio item: loaded metadata is passed to
 * the activity with that item, and only error codes -3 and -1 store their message on the activity.
 */
package com.mivorio.dev717264.app887919;

	final class Audio460609$16 implements TrackLoader.ResultListener {
		final Audio460609 activity;
		final AudioItem item;
	
		Audio460609$16(Audio460609 activity, AudioItem audioItem) {
			this.activity = activity;
			this.item = audioItem;
		}
	
		@Override
		public final void onTrackLoaded(TrackMetadata trackMetadata) {
			Audio460609.access$3100(this.activity, this.item, trackMetadata);
		}
	
		@Override
		public final void onTrackError(String errMsg, int i) {
			// Any other error code is ignored and leaves trackErrorMessage unchanged.
			if (i == -3 || i == -1) {
				this.activity.trackErrorMessage = errMsg;
			}
		}
	}
