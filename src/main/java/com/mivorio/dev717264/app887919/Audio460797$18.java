/*
 * Shows the track-info dialog using only the captured AudioItem's title and description, with
 * artist, album, year and shoutcast left empty. Unlike the TrackInfo listener, it calls
 * access$5100 before the fields are set rather than after.
 */
package com.mivorio.dev717264.app887919;

final class Audio460797$18 implements Runnable {
	final Audio460797 this$0;
	final AudioItem val$a;

	Audio460797$18(Audio460797 audio460797, AudioItem ai) {
		this$0 = audio460797;
		val$a = ai;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio460797.access$4900(this$0);
		Audio460797.access$5100(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio460797.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
