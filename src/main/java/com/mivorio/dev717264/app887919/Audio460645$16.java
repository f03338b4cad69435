/*
 * Result callback bound to one Audio460645 instance and one AudioItem: metadata goes to
 * showTrackInfo for that item, and for error codes -3 and -1 the returned html is stored in
 * lastBadHtml, while other errors are ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460645$16 implements com.mivorio.dev717264.app887919.TrackLoader.ResultListener {
	final com.mivorio.dev717264.app887919.Audio460645 this$0;
	final com.mivorio.dev717264.app887919.AudioItem val$item;
	Audio460645$16(com.mivorio.dev717264.app887919.Audio460645 audio, com.mivorio.dev717264.app887919.AudioItem item) {
		super();
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackItemInfo(TrackMetadata trackMetadata) {
		this$0.showTrackInfo(val$item, trackMetadata);
	}

	@Override
	public final void onTrackError(String html, int errorCode) {
		//Keep the returned text for these error codes
		if(errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = html;
		}

	}
}
