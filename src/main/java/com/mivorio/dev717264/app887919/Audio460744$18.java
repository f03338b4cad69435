/*
 * Shows the owner's track info dialog for an item using only its title and description, clearing
 * the artist, album, year and shoutcast fields after removing the owner's other dialog.
 */
package com.mivorio.dev717264.app887919;

final class Audio460744$18 implements Runnable {
	final AudioItem item;
	
	final Audio460744 owner;
	
	Audio460744$18(final Audio460744 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio460744.access$4900(owner);
		Audio460744.access$5100(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio460744.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
