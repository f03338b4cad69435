package com.mivorio.dev717264.app887919;

final class Audio460625$16
	implements TrackLoader.ResultListener
{

	final Audio460625 this$0;
	final AudioItem val$item;

	@Override
	public final void onResult(TrackMetadata trackmetadata)
	{
		Audio460625.access$3100(this$0, val$item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the URL in lastBadUrl. Other codes are ignored.
		if (i == -3 || i == -1)
			this$0.lastBadUrl = s;
	}

	Audio460625$16(Audio460625 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}
}
