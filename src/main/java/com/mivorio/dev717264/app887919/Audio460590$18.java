/*
 * Runnable that shows dialog 2 for the captured AudioItem from its title and description alone.
 */
package com.mivorio.dev717264.app887919;

final class Audio460590$18
	implements Runnable
{
	final Audio460590 this$0;
	final AudioItem val$a;

	Audio460590$18(Audio460590 audio460590, AudioItem audioitem)
	{
		this$0 = audio460590;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio460590.access$4900(this$0);
		Audio460590.access$5100(this$0);
		this$0.trackTitle = val$a.title;
		// No TrackInfo is read here, so artist, album, year and shoutcast text are always empty.
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$a.description;
		Audio460590.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
