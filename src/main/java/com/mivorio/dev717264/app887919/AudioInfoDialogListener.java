/*
 * Fills the activity's track-info fields when a metadata lookup finishes and shows the dialog.
 * Title and description always come from the item, while artist, album and year come from the
 * result, or are blanked when it is null.
 */
package com.mivorio.dev717264.app887919;

final class AudioInfoDialogListener implements TrackInfoTask.Listener  {
    final Audio460790 activity;
    final AudioItem item;
    
    AudioInfoDialogListener(Audio460790 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		activity.removeDialog(3);
        activity.resetTrackInfo();

		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;

		// Here the dialog is prepared after the views are updated, whereas AudioDialogRunnable
		// prepares it first.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		}
	}
