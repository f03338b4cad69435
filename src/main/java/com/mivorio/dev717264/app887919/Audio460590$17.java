/*
 * Fills the owning Audio460590's track fields from a TrackInfo result, taking title and
 * description from the captured AudioItem instead, then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460590$17 implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio460590.access$4900(this$0);
		this$0.trackTitle = val$a.title;
		// A null result still shows the dialog, with artist, album and year set empty rather than
		// left from an earlier track.
		if (trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$a.description;
		Audio460590.access$4700(this$0);
		this$0.showingTrackInfo = true;
		Audio460590.access$5100(this$0);
		this$0.showDialog(2);
	}

	Audio460590$17(Audio460590 audio460590, AudioItem audioitem)
	{
		this$0 = audio460590;
		val$a = audioitem;
	}

	final Audio460590 this$0;
	final AudioItem val$a;
}
