/*
 * Listener for a stream-info load: loaded metadata goes to the activity's showTrackInfo for the
 * given item, and a failed load's response is stored on the activity for status codes -3 and -1
 * only.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the loaded metadata of a track and remembers the response of certain load errors.
 */
final class Audio460708$16 implements StreamInfoTask.LoadListener {
     final com.mivorio.dev717264.app887919.Audio460708 self;
     final com.mivorio.dev717264.app887919.AudioItem item;

     Audio460708$16(com.mivorio.dev717264.app887919.Audio460708 self,
                           com.mivorio.dev717264.app887919.AudioItem item) {
        this.self = self;
        this.item = item;
     }

	@Override
	public final void onMetadataLoaded(
			TrackMetadata trackInfo
			) {
		self.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onLoadError(
			String response, int statusCode
			) {
		if (
				(statusCode == -3) ||
				(statusCode == -1)
				) {
			self.lastBad7Html = response;
		}
	}
}
