/*
 * Handles a finished track info lookup for one AudioItem by closing dialog 3, filling the owner's
 * track info fields and opening dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460581$17 implements TrackInfoListener {
	final Audio460581 this$0;

	final AudioItem audioItem;

	Audio460581$17(Audio460581 aThis, AudioItem item) {
		this.this$0 = aThis;

		this.audioItem = item;
	}

	@Override
	public final void onLoad(TrackInfo trackInfo) {

		this.this$0.removeDialog(3);

		this.this$0.stopTrackInfoLoading();
		this.this$0.trackInfoTitle = this.audioItem.title;
		// Without track info, artist, album and year are blanked so nothing from an earlier track
		// remains; title and description always come from the item.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.audioItem.description;

		// All fields are set before refreshTrackInfo runs and before dialog 2 is shown.
		this.this$0.refreshTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.clearTrackInfoDialog();
		this.this$0.showDialog(2);
    }
}
