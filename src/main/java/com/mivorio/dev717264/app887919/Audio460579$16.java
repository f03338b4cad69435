package com.mivorio.dev717264.app887919;

final class Audio460579$16 implements StreamInfoTask.LoadListener
{
	final AudioItem item;
	final Audio460579 activity;
	
	Audio460579$16(Audio460579 audio460579, AudioItem audioItem)
	{
		activity = audio460579;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata)
	{
		Audio460579.access$3100(activity, item, trackMetadata);
	}

	@Override
	public final void onLoadError(String trackTitle, int errorCode)
	{
		// Only error codes -3 and -1 store the title as the stream title. All other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) { activity.streamTitle = trackTitle; }
	}
}
