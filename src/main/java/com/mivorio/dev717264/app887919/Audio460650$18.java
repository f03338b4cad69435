/*
 * Fills the trackInfo fields of this$0 using only the captured item's title and description,
 * blanks the rest and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460650$18 implements Runnable {
	final Audio460650 this$0;
	final AudioItem val$item;
	
	 Audio460650$18(Audio460650 audio460650, AudioItem audioitem)
	{
		super();
		this$0 = audio460650;
		val$item = audioitem;
	}

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        
        Audio460650.access$4900(this$0);
        // Unlike the TrackInfoListener path, access$5100 runs here before the fields are set, not
        // after.
        Audio460650.access$5100(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio460650.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
