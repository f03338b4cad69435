/*
 * Runnable that opens dialog 2 for one AudioItem when no track information exists, blanking album,
 * artist, year and description and keeping the item's title and index.
 */
package com.mivorio.dev717264.app887919;

final class Audio460724$18 implements java.lang.Runnable {

	final com.mivorio.dev717264.app887919.Audio460724 owner;
	final AudioItem item;
	
	Audio460724$18(com.mivorio.dev717264.app887919.Audio460724 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Audio460724.access$4900(owner);
		// Unlike Audio460724$17, this calls access$5100 before the dialog fields are set, not
		// after.
		Audio460724.access$5100(owner);

		int trackIndex = item.trackIndex;
		owner.dialogTrackIndex = trackIndex;

		// No track information is available
		owner.dialogAlbum = "";
		owner.dialogArtist = "";
		owner.dialogYear = "";
		
		owner.dialogDescription = "";
		owner.dialogTitle = item.title;

		Audio460724.access$4700(owner);

		owner.trackDialogRequested = true;
		
		owner.showDialog(2);
	}
	
}
