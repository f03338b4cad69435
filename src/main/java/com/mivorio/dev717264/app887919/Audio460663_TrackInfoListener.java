package com.mivorio.dev717264.app887919;

final class Audio460663_TrackInfoListener implements TrackInfoTask.Listener {

	final Audio460663 this$0;
	final AudioItem val$item;
	
	Audio460663_TrackInfoListener(Audio460663 audio460663, AudioItem audioitem) {
		this$0 = audio460663;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// A null trackInfo blanks artist, album and year, so no values are left over from an
		// earlier item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;	
			this$0.trackInfoAlbum = trackInfo.album;	
			this$0.trackInfoYear = trackInfo.year;		
		}
		else {
			this$0.trackInfoArtist = "";	
			this$0.trackInfoAlbum = "";	
			this$0.trackInfoYear = "";		
			
		}
		// Cleared in every case, with or without details.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		
		this$0.updateTrackInfoViews();
		
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
