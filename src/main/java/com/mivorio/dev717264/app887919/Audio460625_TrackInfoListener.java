package com.mivorio.dev717264.app887919;

final class Audio460625_TrackInfoListener
	implements TrackInfoTask.Listener
{

	final Audio460625 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
		// year to empty strings, not null.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		// Here showingTrackInfo is set before prepareTrackInfoDialog, unlike $18.
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

	Audio460625_TrackInfoListener(Audio460625 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}
}
