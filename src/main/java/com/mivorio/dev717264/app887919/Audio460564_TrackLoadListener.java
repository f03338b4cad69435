/*
 * Passes loaded metadata for the bound item to applyTrackMetadata. On error, the message goes to
 * trackInfoErrorMessage only for codes -3 and -1; other codes leave it unchanged.
 */
package com.mivorio.dev717264.app887919;

final class Audio460564_TrackLoadListener implements
		TrackLoader.ResultListener
{
	final Audio460564 activity;
	final AudioItem item;

	Audio460564_TrackLoadListener(Audio460564 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		this.activity.applyTrackMetadata(this.item, metadata);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			this.activity.trackInfoErrorMessage = message;
		}
	}
}
