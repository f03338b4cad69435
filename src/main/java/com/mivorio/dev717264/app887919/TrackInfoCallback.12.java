package com.mivorio.dev717264.app887919;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio460691 owner;
	final AudioItem item; 
	
	TrackInfoCallback(Audio460691 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item; 
	}
	
	/**
	 * With a null trackInfo, title, artist and album become empty strings, never null. The comment
	 * is always cleared, and the database is saved before the dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    owner.removeDialog(3);
	    owner.removePlayingNotification();
		owner.trackInfoUrl = item.url;
    	if (trackInfo != null) {
    		owner.trackInfoTitle = trackInfo.title;
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    	} else {
    		owner.trackInfoTitle = "";
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    	}
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.saveTracksDatabase();
		owner.trackInfoRequested = true;
		owner.sendPlayingNotification();
		owner.showDialog(2);
	}
	
}
