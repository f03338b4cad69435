/*
 * Routes TrackLoader callbacks for one item back to the owner. A result goes with the item to
 * access$3100; error text is kept in lastHtml only for codes -3 and -1.
 */
package com.mivorio.dev717264.app887919;

final class Audio460561_TrackLoadListener implements TrackLoader.ResultListener {
    final Audio460561 owner;
    final AudioItem item;

    Audio460561_TrackLoadListener(Audio460561 audio460561, AudioItem item) {
        owner = audio460561;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        Audio460561.access$3100(owner, item, trackMetadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastHtml = message;
        }
    }
}
