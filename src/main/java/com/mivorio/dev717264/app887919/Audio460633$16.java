package com.mivorio.dev717264.app887919;

/**
 * Passes loaded metadata for one item back to the activity.
 */
final class Audio460633$16
implements TrackMetadataLoader.LoadListener
{
	final Audio460633 audio;
	final AudioItem item;
	
	Audio460633$16(Audio460633 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		Audio460633.access$3100(this.audio, this.item, metadata);
	}
	
	
	@Override
	public final void onLoadError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the HTML. Other errors are dropped.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.audio.lastBadHtml = html;
		}
	}
}
