package com.mivorio.dev717264.app887919;

final class Audio460663_TrackInfoDefaultsTask implements Runnable {

	final Audio460663 this$0;
	final AudioItem val$item;
	
	Audio460663_TrackInfoDefaultsTask(Audio460663 audio460663, AudioItem audioitem) {
		this$0 = audio460663;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the info dialog without fetched details. Title and description come from the item,
		// and every other field is blank.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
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
