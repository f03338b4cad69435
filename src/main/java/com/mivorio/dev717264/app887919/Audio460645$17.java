/*
 * Fills the Audio460645 track-info fields from the captured item's title and description and from
 * the artist, album and year of the received TrackInfo, then refreshes the views and shows dialog
 * 2 after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460645$17 implements com.mivorio.dev717264.app887919.TrackInfoListener {
	final com.mivorio.dev717264.app887919.Audio460645 this$0;
	final com.mivorio.dev717264.app887919.AudioItem val$item;
	Audio460645$17(com.mivorio.dev717264.app887919.Audio460645 audio, com.mivorio.dev717264.app887919.AudioItem item) {
		super();
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackDialog();
		this$0.showDialog(2);
	}
}
