package com.mivorio.dev717264.app887919;

	final class Audio460766_TrackInfoListener
		implements TrackInfoTask.Listener
	{

		@Override
		public final void onTrackInfo(TrackMetadata trackinfo)
		{
			// When track info is missing, artist, album and year are set to empty instead of
			// keeping values from the previous track. showingTrackInfo is set before
			// prepareTrackInfoDialog runs.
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
			this$0.trackInfoUrl = "";
			this$0.updateTrackInfoViews();
			this$0.showingTrackInfo = true;
			this$0.prepareTrackInfoDialog();
			this$0.showDialog(2);
		}

		final Audio460766 this$0;
		final AudioItem val$item;

	Audio460766_TrackInfoListener(Audio460766 audio460766, AudioItem audioitem)
	{
		this$0 = audio460766;
		val$item = audioitem;
	}
	}
