/*
 * Shows dialog 2 with only the item's title and description, clearing every other track field.
 * Unlike the TrackInfoListener path, prepareTrackInfoDialog runs here before the fields are set.
 */
package com.mivorio.dev717264.app887919;

final class Audio460588$18 implements Runnable
{
	             
	Audio460588$18(Audio460588 audio, AudioItem item)
	{   
	  this.audio = audio;this.item = item;
	   
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.finishTrackInfoFetch();
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	final Audio460588 audio;

	final AudioItem item;
	        
}
