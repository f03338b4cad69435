/*
 * Shows dialog 2 built from the item's title and description alone. It removes dialog 3 and calls
 * finishTrackInfoLoading and refreshTrackInfoState, then blanks the other fields and applies them.
 */
package com.mivorio.dev717264.app887919;

final class Audio460584_ShowTrackInfoRunnable implements Runnable
{
	final Audio460584 audio;
	final AudioItem item;

	Audio460584_ShowTrackInfoRunnable(final Audio460584 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.finishTrackInfoLoading();
		audio.refreshTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
