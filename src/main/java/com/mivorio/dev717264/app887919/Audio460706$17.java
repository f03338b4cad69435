package com.mivorio.dev717264.app887919;

final class Audio460706$17 implements TrackInfoListener {
	final Audio460706 audio;
	final AudioItem item;

	Audio460706$17(final Audio460706 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio460706.access$4900(this.audio);
		this.audio.infoTitle = this.item.title;
		// A null result leaves artist, album and genre as empty strings rather than null.
		if (trackInfo != null) {
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoGenre = trackInfo.genre;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio460706.access$4700(this.audio);
		// Every info field is filled before the ready flag is set and dialog 2 is shown.
		this.audio.trackInfoReady = true;
		Audio460706.access$5100(this.audio);
		this.audio.showDialog(2);
	}
}
