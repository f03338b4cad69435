package com.mivorio.dev717264.app887919;

final class Audio460633$17
implements TrackInfoListener
{
	final Audio460633 audio;
	final AudioItem item;
	
	Audio460633$17(Audio460633 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	/**
	 * Fills the info fields and shows dialog 2. A null trackInfo clears artist, album and year so
	 * no values from an earlier track remain.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		Audio460633.access$4900(this.audio);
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
		Audio460633.access$4700(this.audio);
		this.audio.showingTrackInfo = true;
		Audio460633.access$5100(this.audio);
		this.audio.showDialog(2);
	}
}
