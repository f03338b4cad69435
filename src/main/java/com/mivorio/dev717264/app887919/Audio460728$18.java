/*
 * Runnable that shows dialog 2 for one item using only its title and description, with the other
 * track-info fields blanked.
 */
package com.mivorio.dev717264.app887919;

	final class Audio460728$18 implements Runnable {
		final Audio460728 outer;
		final AudioItem item;

		Audio460728$18(Audio460728 activity, AudioItem i) {
			this.outer = activity;
			this.item = i;
		}
		
		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.endFullImageDisplay();
			// Here the image display is restarted before the fields change, unlike the listener
			// variant.
			outer.initFullImageDisplay();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.loadFullTrackImage();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
