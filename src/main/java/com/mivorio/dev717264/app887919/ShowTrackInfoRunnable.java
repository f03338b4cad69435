package com.mivorio.dev717264.app887919;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio460571 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio460571 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Matches TrackInfoCallback with no track info, except that prepareTrackInfoDialog runs
		// before the fields are filled.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
