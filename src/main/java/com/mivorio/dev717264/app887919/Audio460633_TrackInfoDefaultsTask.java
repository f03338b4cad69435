/*
 * Runnable that shows dialog 2 for one item with only its title and description: dialog 3 is
 * removed, the track info state is reset and prepared, artist, album, year and shoutcast are
 * blanked, and the views are refreshed.
 */
package com.mivorio.dev717264.app887919;

final class Audio460633_TrackInfoDefaultsTask
implements Runnable
{
	final Audio460633 audio;
	final AudioItem item;
	
	Audio460633_TrackInfoDefaultsTask(Audio460633 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
