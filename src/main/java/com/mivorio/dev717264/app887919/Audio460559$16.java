package com.mivorio.dev717264.app887919;

/**
 * Receives loader results for one audio item.
 */
final class Audio460559$16 implements TrackLoader.ResultListener {
    final Audio460559 this$0;
    final AudioItem val$item;
    
    Audio460559$16(final Audio460559 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message; other codes are ignored here.
        if (code == -3 || code == -1) {
            this.this$0.trackErrorMessage = message;
        }
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        Audio460559.access$3100(this.this$0, this.val$item, trackMetadata);
    }
}
