package com.mivorio.dev717264.app887919;

final class TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final Audio460661 audio;

	TrackInfoCallback(Audio460661 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.removeLoadingDialog();
		audio.infoTitle = item.title;
		// With no track info, artist, album and year are blanked so values from an earlier track
		// do not show.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		// Every info field is assigned before setInfoView, and showDialog(2) runs last.
		audio.setInfoView();
		audio.showingTrackInfo = true;
		audio.setSelfAsListenerSurface();
		audio.showDialog(2);
	}
}
