package com.mivorio.dev717264.app887919;

final class EmptyTrackInfoRunnable implements Runnable 
{

	final Audio460798 audio;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audio460798 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		// Shows the same dialog as Audio460798_TrackInfoReadyListener with no metadata, and blanks
		// all fields left from an earlier track.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
