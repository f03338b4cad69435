package com.mivorio.dev717264.app887919;

final class TrackInfoDefaultsTask implements Runnable {
	final Audio460605 audio;
	final AudioItem item;
	
	TrackInfoDefaultsTask(Audio460605 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same result as TrackInfoCallback with null info: only the title and description are
		// filled before showDialog.
		audio.removeDialog(3);
		audio.clearLoadingState();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
