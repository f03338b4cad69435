package com.mivorio.dev717264.app887919;

/**
 * A Runnable implementation that shows the track info with only the item's title and description.
 */
final class Audio460600$18 implements Runnable {
	final Audio460600		audio;
	final AudioItem			audioItem;
	
	Audio460600$18(Audio460600 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		// Only the title and description are shown. Unlike the loaded-info path, the dialog is
		// refreshed before the fields below are assigned.
		audio.removeDialog(3);
		audio.setTrackInfoResources();
		audio.refreshTrackInfoDialog();
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
