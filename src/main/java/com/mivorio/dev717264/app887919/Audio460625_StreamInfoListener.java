package com.mivorio.dev717264.app887919;

final class Audio460625_StreamInfoListener
	implements TrackInfoTask.Listener
{

	final Audio460625 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata)
	{
		// A failure records the item's uri in lastBadHtml, so it is not asked again.
		if (trackmetadata == TrackMetadata.empty())
			this$0.lastBadHtml = val$item.uri;
		this$0.showTrackInfo(val$item, trackmetadata);
	}

	Audio460625_StreamInfoListener(Audio460625 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}
}
