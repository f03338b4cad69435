/*
 * Routes TrackLoader output for one item. Metadata is passed to loadTrackInfoFromMetadata. For
 * error codes -3 and -1 the given string is stored as originalFilename; other codes are ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460714_AudioTrackResultListener implements TrackLoader.ResultListener
{
	final Audio460714 audio;
	final AudioItem item;
	
	Audio460714_AudioTrackResultListener(final Audio460714 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata)
	{
		audio.loadTrackInfoFromMetadata(item, metadata);
	}
	
	@Override
	public final void onError(String filename, int error)
	{
		if (error == -3 || error == -1)
			audio.originalFilename = filename;
	}
}
