/*
 * Listens to a StreamInfoTask for one AudioItem. An error with code -3 or -1 stores the returned
 * HTML in lastHtml on the Audio460607, and any other code is ignored. Loaded metadata is passed
 * with the item to Audio460607.access$3100.
 */
package com.mivorio.dev717264.app887919;

final class Audio460607$16 implements StreamInfoTask.LoadListener {
    final /* synthetic */ Audio460607 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio460607$16(final Audio460607 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String lastHtml, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastHtml = lastHtml;
        }
    }
    
    @Override
    public final void onLoaded(final TrackMetadata trackMetadata) {
        Audio460607.access$3100(this.this$0, this.val$item, trackMetadata);
    }
}
