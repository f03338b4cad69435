/*
 * Shows the activity's track-info dialog for an item using only its title and description. It
 * blanks the artist, album, year and shoutcast fields, then marks the dialog as showing before
 * displaying it.
 */
package com.mivorio.dev717264.app887919;

final class AudioDialogRunnable implements Runnable {
	final Audio460790 activity;
	final AudioItem item;
    
	AudioDialogRunnable(Audio460790 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		// Fields are set after prepareTrackInfoDialog, and updateTrackInfoViews pushes them to the
		// views.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
    }
}
