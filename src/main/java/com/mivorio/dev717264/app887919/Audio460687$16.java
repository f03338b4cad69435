/*
 * Track metadata callback bound to an Audio460687 and an AudioItem. A result is handed to
 * Audio460687.showTrackInfo, and for two error codes the fetched page text is stored on the owner.
 */
package com.mivorio.dev717264.app887919;

final class Audio460687$16 implements TrackProvider.ResultListener {

	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio460687.showTrackInfo(this.owner, item, metadata);
	}

	@Override
	public final void onError(String pageHTML, int error) {
		// only these error codes keep the fetched page
		if (error == -3
				|| error == -1) {
			this.owner.lastBadHtml = pageHTML;
		}
	}

	final Audio460687 owner;
	final AudioItem item;

	Audio460687$16(Audio460687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
