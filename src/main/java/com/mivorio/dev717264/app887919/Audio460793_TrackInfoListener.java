package com.mivorio.dev717264.app887919;

final class Audio460793_TrackInfoListener implements TrackInfoTask.Listener
{
	final Audio460793 this$0;
	final AudioItem item;

	Audio460793_TrackInfoListener(Audio460793 audio, AudioItem audioitem)
	{
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = item.title;
		// With no track info, artist, album and genre are emptied so values from an earlier item
		// are not shown.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoGenre = trackinfo.genre;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoGenre = "";
		}
		// Comment is always cleared.
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
