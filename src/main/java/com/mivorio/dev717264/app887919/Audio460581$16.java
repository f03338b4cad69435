/*
 * Receives the result of a track metadata load for one AudioItem and hands the metadata, with that
 * item, to the owning Audio460581 for display.
 */
package com.mivorio.dev717264.app887919;

final class Audio460581$16 implements StreamInfoTask.LoadListener {
	final Audio460581 this$0;
	
	final AudioItem audioItem;
	
    Audio460581$16(Audio460581 aThis, AudioItem item) {
		this.this$0 = aThis;
		audioItem = item;
	}

	@Override
	public final void onLoad(TrackMetadata trackMetadata) {
		this.this$0.showTrackInfo(audioItem, trackMetadata);
    }

	@Override
    public final void onLoadError(String str, int statusCode) {
    	// Only status codes -3 and -1 keep the error text in lastBadHtml; any other code is
    	// ignored.
    	if (statusCode == -3 
    			|| statusCode == -1) {
    		this.this$0.lastBadHtml = str;
    	}
    }
}
