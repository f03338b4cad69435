/*
 * When track info arrives, removes dialog 3, fills the trackInfo fields of this$0 from the
 * captured item and the result, and then shows dialog 2. access$4900 runs before the fields are
 * set, and access$4700 and access$5100 run after them.
 */
package com.mivorio.dev717264.app887919;

final class Audio460650$17 implements TrackInfoListener {
	final Audio460650 this$0;
	final AudioItem val$item;
	
	 Audio460650$17(Audio460650 audio460650, AudioItem audioitem)
	{
		super();
		this$0 = audio460650;
		val$item = audioitem;
	}

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        this$0.removeDialog(3);
        
        Audio460650.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year instead of keeping earlier values, so the
        // dialog never shows an earlier track's details.
        if (result!=null)
        {
        	this$0.trackInfoArtist = result.artist;
        	this$0.trackInfoAlbum = result.album;
        	this$0.trackInfoYear = result.year;
        }
        else
        {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio460650.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio460650.access$5100(this$0);
        
        this$0.showDialog(2);
    }
}
