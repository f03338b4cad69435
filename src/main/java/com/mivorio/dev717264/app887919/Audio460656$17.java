/*
 * Fills the track-info fields of its Audio460656 from a TrackInfo result for one AudioItem,
 * removing dialog 3 first and showing dialog 2 last.
 */
package com.mivorio.dev717264.app887919;

/** Called when track info has been retrieved */
final class Audio460656$17
	implements TrackInfoListener
{
	final Audio460656 outer;
	final AudioItem item;
	Audio460656$17(Audio460656 audioactivity, AudioItem audioitem)
	{
		outer = audioactivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Audio460656.access$4900(outer);
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank. The title and description always come
		// from the item, and the Shoutcast field is always cleared.
		if(info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio460656.access$4700(outer);
		outer.showingTrackInfo = true;
		Audio460656.access$5100(outer);
		outer.showDialog(2);
	}
}
