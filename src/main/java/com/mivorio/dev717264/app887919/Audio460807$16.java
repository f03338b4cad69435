/*
 * Track-load listener: on success it passes val$a and the metadata to
 * Audio460807.updateTrackMetadata; only error codes -3 and -1 store the message in errorMessage.
 */
package com.mivorio.dev717264.app887919;

final class Audio460807$16
implements TrackLoader.ResultListener
{
	Audio460807$16(Audio460807 audio460807, AudioItem audioitem)
	{
		this$0 = audio460807;
		val$a = audioitem;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		Audio460807.updateTrackMetadata(this$0, val$a, metadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			this$0.errorMessage = s;
	}

	final Audio460807 this$0;
	final AudioItem val$a;
}
