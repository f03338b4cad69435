package com.mivorio.dev717264.app887919;

final class Audio460563$17 implements TrackInfoListener {
	final Audio460563 audio;
	final AudioItem item;
	Audio460563$17(final Audio460563 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio460563.access$4900(this.audio);
		// Title and description always come from the item. Artist, album and year are blanked when
		// trackInfo is null, so values from an earlier track do not linger.
		this.audio.trackInfoTitle = this.item.title;
		if (null != trackInfo) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Always cleared here, whether or not trackInfo is present.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio460563.access$4700(this.audio);
		// Set before dialog 2 is shown.
		this.audio.showingTrackInfo = true;
		Audio460563.access$5100(this.audio);
		this.audio.showDialog(2);
	}
}
