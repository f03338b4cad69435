/*
 * Shows the info dialog for one item without fetched details: it closes dialog 3, takes title and
 * description from the item, and blanks the other info fields before opening dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460660$18 implements Runnable {

	private final Audio460660 activity;

	private final AudioItem item;

	Audio460660$18(Audio460660 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio460660.access$4900(this.activity);
		Audio460660.access$5100(this.activity);
		this.activity.infoTitle = this.item.title;
		// Blanked so that values from an earlier track do not carry over into this dialog.
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		Audio460660.access$4700(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
