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
	 * Fills the same fields as Audio460691_TrackInfoCallback with no track info, but runs
	 * prepareTrackInfoDialog before setting them.
	 */
	@Override
	public final void run() {
	    owner.removeDialog(3);
	    owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoUrl = item.uri;
		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
