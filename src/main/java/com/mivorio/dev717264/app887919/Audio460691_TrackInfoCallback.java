/*
 * Callback that fills dialog 2 for one captured Audio460691 item. Unlike the listeners that use
 * the item's title, it takes the title from the result's getSongTitle. It also stores the item's
 * uri in trackInfoUrl. All fields and views are set before showingTrackInfo, the prepare step and
 * showDialog.
 */
package com.mivorio.dev717264.app887919;

final class Audio460691_TrackInfoCallback implements TrackInfoTask.Listener {

	final Audio460691 owner;
	final AudioItem item; 
	
	Audio460691_TrackInfoCallback(Audio460691 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item; 
	}
	
	/**
	 * With a null trackInfo, title, artist and album become empty strings, never null. The comment
	 * is always cleared, and the views are updated before the dialog.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
	    owner.removeDialog(3);
	    owner.resetTrackInfo();
		// The URL is set on both paths, and it comes from the item rather than the result.
		owner.trackInfoUrl = item.uri;
    	if (trackInfo != null) {
    		owner.trackInfoTitle = trackInfo.getSongTitle();
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    	} else {
    		owner.trackInfoTitle = "";
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    	}
		owner.trackInfoComment = "";
		// The description always comes from the item, even when trackInfo is present.
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
	
}
