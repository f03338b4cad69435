package com.mivorio.dev717264.app887919;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio460605 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio460605 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
		audio.clearLoadingState();
		audio.trackInfoTitle = item.title;
		// With no info, artist, album and year are blanked so values from an earlier track are not
		// shown. Fields are filled before showDialog.
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
