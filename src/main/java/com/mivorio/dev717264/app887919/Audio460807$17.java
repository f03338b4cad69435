/*
 * Track-info callback that removes dialog 3, clears the pending state and copies val$a's title and
 * path into this$0, along with the info's artist, album and genre, or empty strings when the info
 * is null. It then refreshes the view, marks the track ready, clears the track fields and shows
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460807$17
implements TrackInfoListener
{
	Audio460807$17(Audio460807 audio460807, AudioItem audioitem)
	{
		this$0 = audio460807;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio460807.clearPending(this$0);
		this$0.trackName = val$a.title;
		if (trackinfo != null)
		{
			this$0.artist = trackinfo.artist;
			this$0.album = trackinfo.album;
			this$0.genre = trackinfo.genre;
		} else
		{
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		this$0.extra = "";
		this$0.itemPath = val$a.path;
		Audio460807.refreshView(this$0);
		this$0.trackReady = true;
		Audio460807.clearTrackFields(this$0);
		this$0.showDialog(2);
	}

	final Audio460807 this$0;
	final AudioItem val$a;
}
