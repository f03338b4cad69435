/*
 * Shows the track-info dialog for one AudioItem once its TrackInfo arrives, closing dialog 3 and
 * dropping the listener first.
 */
package com.mivorio.dev717264.app887919;

final class Audio460608$17 implements TrackInfoListener
{
	final Audio460608 this$0;
	final AudioItem item;
	
	Audio460608$17(Audio460608 this$0, AudioItem item)
	{
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.removeTrackInfoListener();
		this.this$0.trackInfoTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		// The trackInfo fields are all set before setDialogValues, which must see them before
		// showDialog opens dialog 2.
		this.this$0.setDialogValues();
		this.this$0.showingTrackInfo = true;
		this.this$0.registerReceiver();
		this.this$0.showDialog(2);
	}

}
