package com.mivorio.dev717264.app887919;

final class Audio460596$17 implements TrackInfoListener {
	final Audio460596 audio;
	final AudioItem item;

	Audio460596$17(Audio460596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.cancelTrackInfoRequest();
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackLocation = item.location;
		audio.updateTrackInfoDialog();
		audio.trackInfoReady = true;
		audio.releaseTrackLoader();
		audio.showDialog(2);
	}
}
