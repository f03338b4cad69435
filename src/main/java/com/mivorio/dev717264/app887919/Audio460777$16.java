/*
 * Passes track metadata loaded for one AudioItem to Audio460777.access$3100 and keeps the HTML for
 * two metadata status codes.
 */
package com.mivorio.dev717264.app887919;

final class Audio460777$16 implements TrackLoader.ResultListener {
	final Audio460777 owner;
	final AudioItem item;

	Audio460777$16(Audio460777 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio460777.access$3100(owner, item, metadata);
	}

	@Override
    public final void onMetadataStatus(String html, int metadataStatus) {
		// Only -3 and -1 store the HTML in lastBadHtml; any other status is ignored.
		if (metadataStatus == -3 || metadataStatus == -1) {
			owner.lastBadHtml = html;
		}
    }
}
