package com.mivorio.dev717264.app887919;

/* anonymous class */
final class Audio460780$16 implements TrackLoader.ResultListener {
    final /* synthetic */ Audio460780 this$0;
    final /* synthetic */ AudioItem val$item;

    @Override // com.mivorio.dev717264.app887919.TrackLoader.ResultListener
    public final void onError(String errorMessage, int kind) {
        // Only kinds -3 and -1 record the message. Other kinds are ignored.
        if (kind == -3 || kind == -1) {
            this.this$0.trackErrorMessage = errorMessage;
        }
    }

    Audio460780$16(Audio460780 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackLoaded(final TrackMetadata trackInfo) {
        // Forwards the loaded metadata together with the item captured when the listener was
        // created.
        Audio460780.access$3100(this.this$0, this.val$item, trackInfo);
    }
}
