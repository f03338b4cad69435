/*
 * Receives the metadata result for one Audio460633 item and shows it in dialog 2, taking title and
 * description from the item and artist, album and year from trackInfo when it is not null.
 */
package com.mivorio.dev717264.app887919;

final class Audio460633_TrackInfoListener
implements TrackInfoTask.Listener
{
	final Audio460633 audio;
	final AudioItem item;
	
	Audio460633_TrackInfoListener(Audio460633 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	/**
	 * Fills the info fields and shows dialog 2. A null trackInfo clears artist, album and year so
	 * no values from an earlier track remain.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		// Dialog 3 is removed and the track info state reset before any field is written.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Always cleared on this path.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		// The flag is set before prepareTrackInfoDialog, the reverse of the defaults task.
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
