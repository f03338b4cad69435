package com.mivorio.dev717264.app887919;

/**
 * Fills the owner's info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio460736$17 implements TrackInfoListener {

	 
	final Audio460736 audio;
	final AudioItem item;
	
	Audio460736$17(Audio460736 owner, AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
			
	}

	
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio460736.access$4900(audio);
		audio.infoTitle = item.title;
		// Blank strings when trackInfo is null, so no values from an earlier track remain.
		if(trackInfo != null)
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoPath = item.path;
		Audio460736.access$4700(audio);
		audio.trackInfoLoaded = true;
		Audio460736.access$5100(audio);
		audio.showDialog(2);
		
	}

	
}
