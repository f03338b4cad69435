/*
 * Fallback that shows dialog 2 using only the item's title and description, with artist, album and
 * year blank; unlike $17, it calls access$5100 before setting the fields.
 */
package com.mivorio.dev717264.app887919;

final class Audio460573$18 implements Runnable {
	final Audio460573 this$0;
	final AudioItem val$item;

	Audio460573$18(Audio460573 audio460573, AudioItem audioitem) {
		this$0 = audio460573;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio460573.access$4900(this$0);
		Audio460573.access$5100(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio460573.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
