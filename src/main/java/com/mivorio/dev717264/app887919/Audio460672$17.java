/*
 * Fills the Audio460672 track-info fields from a lookup result for one item, then swaps dialog 3
 * for dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460672$17 implements TrackInfoListener {
	final Audio460672 this$0;
	final AudioItem item;

	Audio460672$17(final Audio460672 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio460672.access$4900(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year blanked so values from
		// an earlier item don't show.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Shoutcast text is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio460672.access$4700(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio460672.access$5100(this.this$0);
		this.this$0.showDialog(2);
	}
}
