/*
 * Adapts MetadataFetcher callbacks for one item: a result goes with the item to showTrackInfo. An
 * error's text is saved in lastBadHtml, and other codes leave that field untouched.
 */
package com.mivorio.dev717264.app887919;

final class Audio460632_AudioItemResultListener implements MetadataFetcher.ResultListener {
	private final Audio460632 owner;
	private final AudioItem item;
	
	Audio460632_AudioItemResultListener(Audio460632 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
		return;
	}
	
	@Override
	public final void onError(String htmlResult, int errorCode) {
		// Keep the response for these two error codes.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = htmlResult;
		}
		return;
	}
}
