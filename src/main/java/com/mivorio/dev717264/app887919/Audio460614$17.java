package com.mivorio.dev717264.app887919;

final class Audio460614$17 implements TrackInfoListener {
	final Audio460614 audio;
	final AudioItem item;

	Audio460614$17(Audio460614 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Closes dialog 3 and the loading indicator before filling fields. A null info leaves
		// artist, album and year empty.
		audio.removeDialog(3);
		Audio460614.dismissTrackInfoLoading(audio);
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio460614.prepareTrackInfoDialog(audio);
		audio.showingTrackInfo = true;
		// Fields are cleared here after prepareTrackInfoDialog, not before it, and then dialog 2
		// is shown.
		Audio460614.clearTrackInfoFields(audio);
		audio.showDialog(2);
	}
}
