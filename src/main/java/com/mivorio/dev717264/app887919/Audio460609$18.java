/*
 * A Runnable that shows the info dialog for one item without track details: title and location
 * come from the item and every other info field is blanked.
 */
package com.mivorio.dev717264.app887919;

	final class Audio460609$18 implements Runnable {
		final Audio460609 activity;
		final AudioItem item;
	
		Audio460609$18(Audio460609 activity, AudioItem audioItem) {
			this.activity = activity;
			this.item = audioItem;
		}
	
		@Override
		public final void run() {
			this.activity.removeDialog(3);
			Audio460609.access$4900(this.activity);
			// Unlike the TrackInfo callback, this accessor runs before the fields are set.
			Audio460609.access$5100(this.activity);
			this.activity.infoTitle = this.item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
			this.activity.infoComment = "";
			this.activity.infoLocation = this.item.location;
			Audio460609.access$4700(this.activity);
			this.activity.infoDialogShown = true;
			this.activity.showDialog(2);
		}
	}
