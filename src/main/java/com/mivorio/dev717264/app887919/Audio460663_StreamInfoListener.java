package com.mivorio.dev717264.app887919;

final class Audio460663_StreamInfoListener implements TrackInfoTask.Listener {

	final Audio460663 this$0;
	final AudioItem val$item;
	
	Audio460663_StreamInfoListener(Audio460663 audio460663, AudioItem audioitem) {
		this$0 = audio460663;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		// A failure keeps the item's uri in lastBadHtml, so it is not asked again.
		if (result == TrackMetadata.empty()) {
			this$0.lastBadHtml = val$item.uri;
		}
		this$0.showTrackInfo(val$item, result);   
	}
}
