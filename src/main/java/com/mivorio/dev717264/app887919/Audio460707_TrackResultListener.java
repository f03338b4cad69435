/*
 * Passes TrackLoader results for one item to the activity. Metadata goes to showTrackMetadata, and
 * errors only record the returned html.
 */
package com.mivorio.dev717264.app887919;

final class Audio460707_TrackResultListener implements TrackLoader.ResultListener {
		final AudioItem item;
		
		final Audio460707 activity;

		Audio460707_TrackResultListener(Audio460707 activity, AudioItem item) {
			super();
			this.activity = activity;
			 this.item = item;
		}
		
		@Override
		public final void onError(String html, int errorCode) {
			// Only codes -3 and -1 store the html in lastBadHtml; other codes are ignored.
			if(errorCode == -3
					|| errorCode == -1) {
				activity.lastBadHtml = html;
			}
		}

		@Override
		public final void onResult(TrackMetadata metadata) {
			activity.showTrackMetadata(item, metadata);
		}
	}
