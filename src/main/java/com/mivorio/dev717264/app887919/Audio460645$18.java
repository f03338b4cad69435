/*
 * Follows the same display steps as the TrackInfoListener callback but with no track data: only
 * the item's title and description are filled, every other field is blank, and dialog 3 is removed
 * before dialog 2 is shown.
 */
package com.mivorio.dev717264.app887919;

final class Audio460645$18 implements Runnable {
	final com.mivorio.dev717264.app887919.Audio460645 this$0;
	final com.mivorio.dev717264.app887919.AudioItem val$item;
	Audio460645$18(com.mivorio.dev717264.app887919.Audio460645 audio, com.mivorio.dev717264.app887919.AudioItem item) {
		super();
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
