/*
 * Listener that shows a possible announcement for one audio item once its track metadata has
 * loaded.
 */
package com.mivorio.dev717264.app887919;

	final class Audio460728$16 implements TrackLoader.ResultListener {
		final Audio460728 outer;
		final AudioItem item;

		Audio460728$16(Audio460728 activity, AudioItem i) {
			this.outer = activity;
			this.item = i;
		}

		@Override
		public final void onLoaded(TrackMetadata meta) {
			outer.showMaybeFriendlyAnnouncement(item, meta);
		}

		@Override
		public final void onError(String html, int errorType) {
			// Only error types -3 and -1 keep the HTML in lastBadHtml; other errors are dropped.
			if(errorType == -3 || errorType == -1) {
				outer.lastBadHtml = html;
			}
		}
	}
