/*
 * Passes a TrackLoader result to Audio460587: metadata goes to showTrackInfo for the captured
 * item, and an error message is kept in trackInfoError only for codes -3 and -1.
 */
package com.mivorio.dev717264.app887919;

final class Audio460587$16 implements TrackLoader.ResultListener
{
	final Audio460587 outer;
	final AudioItem item;

	Audio460587$16(Audio460587 paramAudio460587, AudioItem paramAudioItem)
	{
		this.outer = paramAudio460587;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackMetadata paramTrackMetadata)
	{
		this.outer.showTrackInfo(this.item, paramTrackMetadata);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		if ((paramInt == -3) || (paramInt == -1))
			this.outer.trackInfoError = paramString;
	}
}
