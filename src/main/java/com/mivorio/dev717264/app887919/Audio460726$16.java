/*
 * Listens for a StreamInfoTask load tied to one AudioItem: a result is passed, with the item, to
 * Audio460726.access$3100, and certain errors record the failing URL in the owner's lastFailedUrl.
 */
package com.mivorio.dev717264.app887919;

final class Audio460726$16 implements StreamInfoTask.LoadListener {
    @Override
	public final void onLoaded(TrackMetadata metadata)
    {
    	Audio460726.access$3100(this.this$0, this.val$item, metadata);
    };
    
    @Override
	public final void onError(String url, int errorCode)
    {
    	// only these two error codes keep the failing source
    	if (errorCode == -3 || errorCode == -1)
 	    {
    		this.this$0.lastFailedUrl = url;
    	}
    }
    
    final Audio460726 this$0;
    final AudioItem val$item;
    
    Audio460726$16(Audio460726 ref, AudioItem item)
    {
    	this.this$0 = ref;
    	this.val$item = item;
    }
}
