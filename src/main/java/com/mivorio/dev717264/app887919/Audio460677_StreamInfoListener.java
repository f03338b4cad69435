/*
 * Returns one item's metadata result to Audio460677, marking a failure before showTrackInfo runs.
 */
package com.mivorio.dev717264.app887919;

/**
 * Receives metadata results for a single item.
 */
final class Audio460677_StreamInfoListener implements TrackInfoTask.Listener
{

    final Audio460677 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
    	// A failure records the item's uri, so it is not asked again.
    	if(trackmetadata == TrackMetadata.empty()) {
    		// Reached only for the exact object TrackMetadata.empty() returns, since the test
    		// compares references.
    		audio.lastBadHtml = item.uri;
    	}
        // Called for both outcomes, so a failed result is still shown.
        audio.showTrackInfo(item, trackmetadata);
    }

    Audio460677_StreamInfoListener(Audio460677 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }
}
