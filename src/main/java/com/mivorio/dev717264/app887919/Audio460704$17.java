package com.mivorio.dev717264.app887919;

final class Audio460704$17
		implements TrackInfoListener {
	final Audio460704 audio;
	final AudioItem item;

	Audio460704$17(Audio460704 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		Audio460704.access$4900(audio);
		audio.infoName = item.name;
		// A null info clears title, artist and album, so values from an earlier track are not
		// kept.
		if (info != null) {
			audio.infoTitle = info.title;
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
		} else {
			audio.infoTitle = "";
			audio.infoArtist = "";
			audio.infoAlbum = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio460704.access$4700(audio);
		audio.showingTrackInfo = true;
		Audio460704.access$5100(audio);
		// All info fields are assigned before dialog 2 is shown.
		audio.showDialog(2);
	}
}
