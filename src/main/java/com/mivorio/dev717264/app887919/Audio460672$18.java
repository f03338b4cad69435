/*
 * Shows dialog 2 for one item using only its title and description, with every other track-info
 * field blanked.
 */
package com.mivorio.dev717264.app887919;

final class Audio460672$18 implements Runnable {
	final Audio460672 this$0;
	final AudioItem item;

	Audio460672$18(final Audio460672 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio460672.access$4900(this.this$0);
		// access$5100 runs here before the fields are set, whereas Audio460672$17 calls it after
		// access$4700.
		Audio460672.access$5100(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio460672.access$4700(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
