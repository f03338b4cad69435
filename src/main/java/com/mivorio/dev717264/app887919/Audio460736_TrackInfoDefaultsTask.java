/*
 * Fallback track-info view for screen 460736. It resets the owner's shared fields, keeps only the
 * item's title and uri, and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows info for the item with only its title and path. Every other field is blank.
 */
final class Audio460736_TrackInfoDefaultsTask implements Runnable {

	final Audio460736 audio;
	final AudioItem item;
	
	
	Audio460736_TrackInfoDefaultsTask(Audio460736 owner, AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
			
	}

	
	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.resetTrackInfo();
		// Called before the fields are filled on this path, unlike the listener.
		audio.prepareTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		// This screen shows a year field instead of a genre field, and it is blanked like the
		// others.
		audio.trackInfoYear = "";
		audio.trackInfoComment = "";
		audio.trackInfoUrl = item.uri;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	
}
