/*
 * Callback for one stream info load on one AudioItem that passes the metadata, or some error
 * messages, back to its Audio460643.
 */
package com.mivorio.dev717264.app887919;

final class Audio460643$16 implements StreamInfoTask.LoadListener
{
	final Audio460643 this$0;
	final AudioItem item;

	Audio460643$16(Audio460643 activity, AudioItem audioItem)
	{
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void onPlaylistLoaded(TrackMetadata trackMetadata)
	{
		Audio460643.access$3100(this$0, item, trackMetadata);
	}

	@Override
	public final void onLoadError(String errorMessage, int code)
	{
		// Only codes -3 and -1 keep the message; any other code is ignored.
		if ((code == -3) || (code == -1))
		  this$0.streamErrorMessage = errorMessage;
	}
}
