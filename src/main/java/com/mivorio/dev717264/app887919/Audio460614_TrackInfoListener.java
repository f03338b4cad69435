/*
 * Turns one item's TrackInfoTask result into Audio460614's track-info fields and opens dialog 2
 * for it. The title and description always come from the item; the rest comes from the result when
 * it is present.
 */
package com.mivorio.dev717264.app887919;

final class Audio460614_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460614 audio;
	final AudioItem item;

	Audio460614_TrackInfoListener(Audio460614 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		// Closes dialog 3 and clears the recorded fetch before filling fields. A null info leaves
		// artist, album and year empty.
		audio.removeDialog(3);
		audio.resetTrackInfo();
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
		// Shoutcast is blanked on both branches, because the result supplies only artist, album
		// and year.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// prepareTrackInfoDialog runs here after updateTrackInfoViews, not before it, and then
		// dialog 2 is shown.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
