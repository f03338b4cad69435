package com.mivorio.dev717264.app887919;

/**
 * Passes a result for the captured item on to Audio460686.access$3100.
 */
final class Audio460686$16 implements TrackLoader.ResultListener {
    final Audio460686 this$0;
    final AudioItem val$item;
    
    Audio460686$16(final Audio460686 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        Audio460686.access$3100(this.this$0, this.val$item, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 record the text. Other codes leave lastBadHtml unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
