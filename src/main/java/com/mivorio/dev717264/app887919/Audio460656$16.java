/*
 * Relays the outcome of a track metadata request for one AudioItem back to its Audio460656.
 */
package com.mivorio.dev717264.app887919;

/** Receives track metadata results */
final class Audio460656$16
	implements TrackLoader.ResultListener
{
	final Audio460656 outer;
	final AudioItem item;
	Audio460656$16(Audio460656 audioactivity, AudioItem audioitem)
	{
		outer = audioactivity;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		Audio460656.access$3100(outer, item, metadata);
	}

	@Override
	public final void onError(String intent, int resultCode)
	{
		// Only result codes -3 and -1 keep the returned string in outer.lastFetchedHtml; any other
		// error is ignored.
		if(resultCode == -3 || resultCode == -1)
		{
			outer.lastFetchedHtml = intent;
		}
	}
}
