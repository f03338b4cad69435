package com.mivorio.dev717264.app887919;

/**
 * Passes the metadata result for one item to the activity.
 */
final class Audio460629$16 implements TrackMetadataFetcher.ResultListener {
	final Audio460629 activity;
	final AudioItem item;

	Audio460629$16(Audio460629 audio460629, AudioItem audio) {
		activity = audio460629;
		item = audio;
	}

	@Override
	public final void onMetadata(TrackMetadata meta) {
		activity.handleTrackMetadata(item, meta);
	}

	@Override
	public final void onError(String bad_html, int error_code) {
		// keep the returned text for error codes -3 and -1
		if (error_code == -3 || error_code == -1) {
			// Other error codes drop the text.
			activity.lastBadHtml = bad_html;
		}
	}
}
