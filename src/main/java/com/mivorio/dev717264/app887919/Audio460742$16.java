/*
 * Listener that passes loaded track metadata to the owner's showTrackInfo together with the item
 * it was built for, and keeps error text for two error codes.
 */
package com.mivorio.dev717264.app887919;

final class Audio460742$16 implements TrackLoader.ResultListener {
	final Audio460742 owner;
	final AudioItem item;


	Audio460742$16(Audio460742 audioact, AudioItem audioitem)
	{
		owner = audioact;
		item = audioitem;
	}

	@Override
	public final void onDataLoaded(TrackMetadata data) {
		owner.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String s, int code) {
		// Other codes are ignored, and lastBadHtml is never cleared here, so it keeps the last
		// matching text.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = s;
		}
	}
}
