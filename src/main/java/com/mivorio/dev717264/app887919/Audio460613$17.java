/*
 * Fills the activity's track info fields from the item and trackInfo, then sets showingTrackInfo
 * and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460613$17 implements TrackInfoListener {
	final Audio460613 this$0;

	final AudioItem val$item;

	Audio460613$17(Audio460613 audio,
			AudioItem audioItem) {
		this$0 = audio;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio460613.access$4900(this$0);
		Audio460613 activity = this$0;
		String title=val$item.title;
		activity.trackInfoTitle=title;
		if (trackInfo != null) {
			this$0.trackInfoArtist=trackInfo.artist;
			this$0.trackInfoAlbum=trackInfo.album;
			this$0.trackInfoYear=trackInfo.year;
		} else {
			this$0.trackInfoArtist="";
			this$0.trackInfoAlbum="";
			this$0.trackInfoYear="";
		}
		this$0.trackInfoShoutcast = "";
		Audio460613 target = this$0;
		String description = val$item.description;
		target.trackInfoDescription=description;
		Audio460613.access$4700(this$0);
		this$0.showingTrackInfo = true;
		Audio460613.access$5100(this$0);
		this$0.showDialog(2);
	}
}
