package com.mivorio.dev717264.app887919;

/**
 * Shows the info dialog with only the title and description, leaving the other fields empty.
 */
final class Audio460629$18 implements Runnable {
	final Audio460629 activity;
	final AudioItem item;

	Audio460629$18(Audio460629 audio460629, AudioItem audio) {
		activity = audio460629;
		item = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		activity.updateTrackInfoViews();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoExtra = "";
		activity.infoDescription = item.description;
		activity.buildTrackInfoMessage();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
