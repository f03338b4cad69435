/*
 * Shows track info for the captured AudioItem with only its title and description, after removing
 * dialog 3. Artist, album, year and shoutcast end as empty strings, the same values Audio460726$17
 * sets for a null TrackInfo.
 */
package com.mivorio.dev717264.app887919;

final class Audio460726$18 implements Runnable {
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audio460726.access$4900(this.this$0);
		Audio460726.access$5100(this.this$0);
		
    	this.this$0.trackInfoTitle = this.val$item.title;
    	this.this$0.trackInfoArtist = "";
    	this.this$0.trackInfoAlbum = "";
    	this.this$0.trackInfoYear = "";
    	this.this$0.trackInfoShoutcast = "";
    	this.this$0.trackInfoDescription = this.val$item.description;
    	Audio460726.access$4700(this.this$0);
    	
    	this.this$0.trackInfoShowing = true;
    	this.this$0.showDialog(2);
	}
	
	final Audio460726 this$0;
	final AudioItem val$item;
	
	Audio460726$18(Audio460726 ref, AudioItem item)
	{
		this.this$0 = ref;
		this.val$item = item;
	}
}
