/*
 * When track information arrives for one AudioItem, this removes dialog 3 and fills the owner's
 * dialog fields from the info and the item. It then flags trackDialogRequested and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460724$17 implements TrackInfoListener {

	final com.mivorio.dev717264.app887919.Audio460724 owner;
	final AudioItem item;
	
	Audio460724$17(com.mivorio.dev717264.app887919.Audio460724 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio460724.access$4900(owner);
		
		owner.dialogTrackIndex = item.trackIndex;
		if (info != null) {
			// Take the track information from the TrackInfo
			owner.dialogAlbum = info.album;
			owner.dialogArtist = info.artist;
			owner.dialogYear = info.year;
		} 
		else {
			// A null info still opens the dialog, with album, artist and year left blank.
			owner.dialogAlbum = "";								
			owner.dialogArtist = "";
			owner.dialogYear = "";
		}
		
		owner.dialogDescription = "";
		owner.dialogTitle = item.title;
		Audio460724.access$4700(owner);

		owner.trackDialogRequested = true;
		
		Audio460724.access$5100(owner);
		owner.showDialog(2);
	}
	
}
