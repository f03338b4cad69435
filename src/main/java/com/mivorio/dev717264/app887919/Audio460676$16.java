package com.mivorio.dev717264.app887919;

/**
 * Passes metadata results for one item back to the activity.
 */
final class Audio460676$16 implements MetadataFetcher.ResultListener {
	
	final Audio460676 activity;
	final AudioItem item;
	
	Audio460676$16(Audio460676 audio460676, AudioItem audioitem) {
		activity = audio460676;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio460676.showTrackInfo(activity, item, metadata);
	}

	/**
	 * Errors other than -3 and -1 are ignored; those two keep their text in lastBadHtml.
	 */
	@Override
	public final void onError(String s, int i) {
		// Remember the text for these error codes.
		if (i == -3 || i == -1)
			activity.lastBadHtml = s;
	}
}
