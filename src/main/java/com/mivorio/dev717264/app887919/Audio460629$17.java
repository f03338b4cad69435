package com.mivorio.dev717264.app887919;

/**
 * Fills the activity's track info fields for item.
 */
final class Audio460629$17 implements TrackInfoListener {
	final Audio460629 activity;
	final AudioItem item;

	Audio460629$17(Audio460629 audio460629, AudioItem audio) {
		activity = audio460629;
		item = audio;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		activity.infoTitle = item.title;
		if (ti != null) {
			activity.infoArtist = ti.artist;
			activity.infoAlbum = ti.album;
			activity.infoGenre = ti.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoExtra = "";
		activity.infoDescription = item.description;
		// All fields are assigned before buildTrackInfoMessage is called.
		activity.buildTrackInfoMessage();
		activity.trackInfoReady = true;
		activity.updateTrackInfoViews();
		activity.showDialog(2);
	}
}
