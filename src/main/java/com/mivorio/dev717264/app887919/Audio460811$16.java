/*
 * Forwards stream-info results for one AudioItem to Audio460811. Metadata is shown through
 * showTrackInfo, and on error codes -3 or -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460811$16 implements StreamInfoTask.LoadListener {

	final Audio460811 this$0;
	final AudioItem val$item;
	
	Audio460811$16(Audio460811 this$0, AudioItem audioitem) {
		
		this.this$0 = this$0;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		this$0.showTrackInfo(val$item, trackmetadata);
	}

	@Override
	public final void onError(String channelInfoHtml, int code) {
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = channelInfoHtml;
		}
	}
}
