/*
 * Relays a track loader's outcome for one captured AudioItem to its Audio460590: metadata is
 * passed on, and some error text is kept.
 */
package com.mivorio.dev717264.app887919;

final class Audio460590$16 implements TrackLoader.ResultListener
{
	final Audio460590 this$0;
	final AudioItem val$a;

	Audio460590$16(Audio460590 audio460590, AudioItem audioitem)
	{
		this$0 = audio460590;
		val$a = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata)
	{
		Audio460590.access$3100(this$0, val$a, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Other error codes are dropped silently.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
