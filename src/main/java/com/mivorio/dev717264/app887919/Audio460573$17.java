/*
 * On track info, it closes dialog 3 and fills the Audio460573 track-info fields from the bound
 * item and the info, then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460573$17 implements TrackInfoListener {
	final Audio460573 this$0;
	final AudioItem val$item;

	Audio460573$17(Audio460573 audio460573, AudioItem audioitem) {
		this$0 = audio460573;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio460573.access$4900(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Null info blanks artist, album and year; the title and description still come from the
		// item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio460573.access$4700(this$0);
		this$0.showingTrackInfo = true;
		Audio460573.access$5100(this$0);
		this$0.showDialog(2);
	}
}
