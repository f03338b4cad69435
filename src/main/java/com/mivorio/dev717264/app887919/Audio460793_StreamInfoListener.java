package com.mivorio.dev717264.app887919;

final class Audio460793_StreamInfoListener implements TrackInfoTask.Listener
{
	final Audio460793 this$0;
	final AudioItem item;

	Audio460793_StreamInfoListener(Audio460793 audio, AudioItem audioitem)
	{
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata)
	{
		// A failure keeps the stream's uri in lastBadHtml, so it is not asked again.
		if (trackmetadata == TrackMetadata.empty())
		{
			this$0.lastBadHtml = item.uri;
		}
		this$0.showTrackInfo(item, trackmetadata);
	}
}
