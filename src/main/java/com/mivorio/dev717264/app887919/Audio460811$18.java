/*
 * Shows the track-info dialog for one AudioItem using only its title and description, blanking
 * artist, album, year and shoutcast. It removes dialog 3 and shows dialog 2, calling
 * refreshTrackInfo before the fields are filled.
 */
package com.mivorio.dev717264.app887919;

final class Audio460811$18 implements Runnable {

	final Audio460811 this$0;
	final AudioItem val$item;
	
	Audio460811$18(Audio460811 this$0, AudioItem audioitem) {
		
		this.this$0 = this$0;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio460811.clearTrackInfo(this$0);
		Audio460811.refreshTrackInfo(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio460811.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
