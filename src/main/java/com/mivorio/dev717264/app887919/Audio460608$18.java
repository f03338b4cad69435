/*
 * Shows the track-info dialog for one AudioItem with only title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460608$18 implements Runnable 
{
	final Audio460608 this$0;
	final AudioItem item;
	
	Audio460608$18(Audio460608 this$0, AudioItem item)
	{
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.removeTrackInfoListener();
		// Unlike the TrackInfo listener path, the receiver is registered here before the fields
		// are filled.
		this.this$0.registerReceiver();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.setDialogValues();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}
