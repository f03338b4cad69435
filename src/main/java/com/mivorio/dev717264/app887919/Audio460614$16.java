package com.mivorio.dev717264.app887919;

/**
 * Forwards loaded metadata to the track-info dialog and keeps the HTML for statuses -3 and -1.
 */
final class Audio460614$16 implements TrackMetadataLoader.ResultListener {
	final Audio460614 audio;
	final AudioItem item;

	Audio460614$16(Audio460614 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		Audio460614.showTrackInfoDialog(audio, item, result);
	}

	@Override
	public final void onStatus(String html, int status) {
		// Any other status is ignored.
		if (status == -3) {
			audio.lastBadHtml = html;
		} else if (status == -1) {
			audio.lastBadHtml = html;
		}
	}
}
