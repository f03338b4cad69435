package com.mivorio.dev717264.app887919;

final class Audio460666$16 implements TrackLoader.ResultListener
{
	final Audio460666 activity;
	final AudioItem audioItem;

	Audio460666$16(Audio460666 parentObject, AudioItem AudioItem)
	{
		activity = parentObject;
		audioItem = AudioItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackMetadata)
	{
		Audio460666.access$3100(activity, audioItem, trackMetadata);
	}

	@Override
	public final void onError(String sApiKeyRequestFailureMessage, int iTrackInfoRequestErrorNumber)
	{
		// Only error codes -3 and -1 keep the message in trackInfoErrorMessage. All other codes
		// are dropped.
		if(iTrackInfoRequestErrorNumber == -3 || iTrackInfoRequestErrorNumber == -1)
			activity.trackInfoErrorMessage = sApiKeyRequestFailureMessage;
	}
}
