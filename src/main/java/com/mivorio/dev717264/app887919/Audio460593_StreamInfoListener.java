/*
 * Every result reaches showTrackInfo unchanged; only the failure marker also updates lastBadHtml
 * first.
 */
package com.mivorio.dev717264.app887919;

/**
 * Bound to one item; its callbacks are passed to the owner with that item.
 */
final class Audio460593_StreamInfoListener implements TrackInfoTask.Listener {

	private final Audio460593 owner;
	private final AudioItem item;

	Audio460593_StreamInfoListener(Audio460593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A failure keeps the item's uri as the owner's last bad one, so it is not asked again.
		if (metadata == TrackMetadata.empty())
			this.owner.lastBadHtml = this.item.uri;
		// The check uses ==, so only the exact object returned by empty() counts as a failure;
		// other metadata, even with blank fields, is not recorded.
		this.owner.showTrackInfo(this.item, metadata);
	}
}
