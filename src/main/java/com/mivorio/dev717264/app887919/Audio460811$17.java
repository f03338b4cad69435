/*
 * When a TrackInfo arrives, fills Audio460811's track-info fields for one AudioItem and then
 * replaces dialog 3 with dialog 2. Title and description come from the item. Artist, album and
 * year come from the TrackInfo, or are set to empty strings when it is null.
 */
package com.mivorio.dev717264.app887919;

final class Audio460811$17 implements TrackInfoListener {

	final Audio460811 this$0;
	final AudioItem val$item;
	
	Audio460811$17(Audio460811 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio460811.clearTrackInfo(this$0);
		this$0.trackInfoTitle = this.val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		Audio460811.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio460811.refreshTrackInfo(this$0);
		this$0.showDialog(2);
	}
}
