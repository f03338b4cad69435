package com.mivorio.dev717264.app887919;

final class Audio460793$16 implements TrackLoader.ResultListener
{
	final Audio460793 this$0;
	final AudioItem item;

	Audio460793$16(Audio460793 audio, AudioItem audioitem)
	{
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata)
	{
		Audio460793.access$3100(this$0, item, trackmetadata);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 keep the message; every other code is ignored.
		if (code != -3 && code != -1)
		{
			return;
		} else
		{
			this$0.lastErrorMessage = message;
			return;
		}
	}
}
