/*
 * Stream-info callback for one Audio460800 item. Because == compares references, only the exact
 * instance returned by TrackMetadata.empty() marks the item's uri; every result is then forwarded.
 */
package com.mivorio.dev717264.app887919;

final class Audio460800_StreamInfoListener implements TrackInfoTask.Listener
{
    final Audio460800 audio;
    final AudioItem item;

    Audio460800_StreamInfoListener(Audio460800 audio_, AudioItem item_) 
	{
        audio = audio_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackData) 
	{
		// A failure keeps the stream's uri in lastBadHtml, so it is not asked again.
		if (trackData == TrackMetadata.empty()) 
		{
			audio.lastBadHtml = item.uri;
		}
        // Passes the loaded metadata back to the owner along with the item it was requested for.
        audio.showTrackInfo(item, trackData);
    }
}
