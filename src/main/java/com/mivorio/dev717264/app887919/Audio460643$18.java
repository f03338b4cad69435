/*
 * Fills the Audio460643 info fields for one AudioItem with only its title and description, leaving
 * the rest empty, and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460643$18 implements Runnable
{
	final Audio460643 this$0;
	final AudioItem item;

	Audio460643$18(Audio460643 activity, AudioItem audioItem)
	{
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio460643.access$4900(this$0);
		// Unlike the TrackInfo callback, access$5100 runs here before the fields are filled.
		Audio460643.access$5100(this$0);	
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description; 
		Audio460643.access$4700(this$0);
		this$0.trackInfoAvailable = true;
		this$0.showDialog(2);
	}
}
