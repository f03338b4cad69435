/*
 * When track info arrives, closes dialog 3 and fills the audio object's track fields from the item
 * and the info. It then applies them and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460588$17 implements TrackInfoListener
{
	             
	Audio460588$17(Audio460588 audio, AudioItem item)
	{   
	  this.audio = audio;this.item = item;
	   
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.finishTrackInfoFetch();
		audio.trackTitle = item.title;
		// A null info blanks artist, album and year instead of failing, so the dialog still opens
		// with the title and description.
		if (info != null)
		{
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
	final Audio460588 audio;

	final AudioItem item;
	        
}
