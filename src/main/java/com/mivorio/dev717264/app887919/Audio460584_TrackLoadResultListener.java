/*
 * Routes TrackLoader callbacks for one item back to the audio object. A result goes with the item
 * to handleTrackMetadata; for any other error code, lastBadHtml keeps its previous value.
 */
package com.mivorio.dev717264.app887919;

final class Audio460584_TrackLoadResultListener implements TrackLoader.ResultListener {
	final AudioItem item;
	final Audio460584 audio;

	Audio460584_TrackLoadResultListener(final Audio460584 audio, final AudioItem item)
	{
		super();
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackMetadata metadata)
	{
		audio.handleTrackMetadata(item, metadata);
	}

	@Override
	public final void onError(final String html, final int exception)
	{
		// Only these two error codes keep the returned text
		if (exception == -3 || exception == -1) {
			audio.lastBadHtml = html;
		}
	}
}
