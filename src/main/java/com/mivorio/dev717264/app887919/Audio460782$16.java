package com.mivorio.dev717264.app887919;

final class Audio460782$16 implements TrackLoader.ResultListener {
    final Audio460782 outer;

    final AudioItem item;

    Audio460782$16(final Audio460782 activity, final AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded ( final TrackMetadata metadata ) {
        // Hands the loaded metadata to the activity together with the item it was requested for.
        Audio460782.access$3100 ( this.outer, this.item, metadata );
    }

    @Override
    public final void onError ( final String message, final int code ) {
        // Only codes -3 and -1 record the message. Any other error code is ignored.
        if ( code == -3 || code == -1 ) {
            this.outer.lastErrorMessage = message;
        }
    }
}
