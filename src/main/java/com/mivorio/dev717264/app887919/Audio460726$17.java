/*
 * Fills the owning Audio460726's track-info fields from the loaded TrackInfo and the captured
 * AudioItem, removing dialog 3 first and showing dialog 2 last.
 */
package com.mivorio.dev717264.app887919;

final class Audio460726$17 implements TrackInfoListener
{

    @Override
	public final void onTrackInfoLoaded(TrackInfo info)
    {
    	this.this$0.removeDialog(3);
    	Audio460726.access$4900(this.this$0);
    	this.this$0.trackInfoTitle = this.val$item.title;
    	// A null info still shows the dialog; artist, album and year are set to empty strings
    	// rather than left from an earlier track, while title and description always come from the
    	// item.
    	if (info != null)
    	{
        	this.this$0.trackInfoArtist = info.artist;
        	this.this$0.trackInfoAlbum = info.album;
        	this.this$0.trackInfoYear = info.year;
    	}
    	else
    	{
    		this.this$0.trackInfoArtist = "";
    		this.this$0.trackInfoAlbum = "";
    		this.this$0.trackInfoYear = "";
    	}
    	this.this$0.trackInfoShoutcast = "";
    	this.this$0.trackInfoDescription = this.val$item.description;
    	Audio460726.access$4700(this.this$0);
    	
    	this.this$0.trackInfoShowing = true;
    	Audio460726.access$5100(this.this$0);
    	this.this$0.showDialog(2);
    }
    
    final Audio460726 this$0;
    final AudioItem val$item;
    
    Audio460726$17(Audio460726 ref, AudioItem item)
    {
    	this.this$0 = ref;
    	this.val$item = item;
    }
}
