/*
 * Fills the Audio460643 track info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460643$17 implements TrackInfoListener
{
	final Audio460643 this$0;
	final AudioItem item;

	Audio460643$17(Audio460643 activity, AudioItem audioItem)
	{
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audio460643.access$4900(this$0);	
		this$0.infoTitle = item.title;
		// A null TrackInfo still leads to the dialog, with empty artist, album and genre; the
		// title and description always come from the item.
		if (trackInfo != null)
		{
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
		    	this$0.infoGenre = trackInfo.genre;
		}
		else
	        {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		    	this$0.infoGenre = "";
		}		
		this$0.infoComment = "";
		this$0.infoDescription = item.description; 
		Audio460643.access$4700(this$0);
		this$0.trackInfoAvailable = true;	
		Audio460643.access$5100(this$0);
		this$0.showDialog(2);
	}
}
