package com.mivorio.dev717264.app887919;

/**
 * Routes a track's metadata result back to Audio460671, along with the track it was requested for.
 */
final class TrackMetadataListener implements TrackLoader.ResultListener {
            private Audio460671 this$0;
            private AudioItem track;
            
            TrackMetadataListener(final Audio460671 this$0, final AudioItem track) {
                this.this$0 = this$0;
                this.track = track;
            }
            
            @Override
            public final void onLoaded(final TrackMetadata trackMetadata) {
                this.this$0.onTrackMetadata(this.track, trackMetadata);
            }
            @Override
            public final void onError(final String message, final int n) {
                // Only error codes -3 and -1 keep the message. Other codes are ignored.
                if (n == -3 || n == -1) {
                    this.this$0.metadataErrorMessage = message;
                }
            }
}
