package com.mivorio.dev717264.app887919;

final class TrackInfoRunnable implements Runnable {

	final Audio460691 owner;
	final AudioItem item;
	
	TrackInfoRunnable(Audio460691 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the same fields as TrackInfoCallback with no track info, but re-sends the notification
	 * before setting them.
	 */
	@Override
	public final void run() {
	    owner.removeDialog(3);
	    owner.removePlayingNotification();
        owner.sendPlayingNotification();
        owner.trackInfoUrl = item.url;
		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.saveTracksDatabase();
		owner.trackInfoRequested = true;
		owner.showDialog(2);
	}

}
