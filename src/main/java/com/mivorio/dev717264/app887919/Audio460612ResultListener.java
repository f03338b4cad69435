/*
 * Passes a successful TrackLoader result for one AudioItem on to the owner, and keeps the error
 * HTML on the owner for two error codes.
 */
package com.mivorio.dev717264.app887919;

final class Audio460612ResultListener implements TrackLoader.ResultListener {
    final Audio460612 owner;
    final AudioItem item;

    Audio460612ResultListener(Audio460612 renamed, AudioItem iTem) {
        this.owner = renamed;
        this.item = iTem;
    }
    
    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        Audio460612.access$3100(this.owner, this.item, trackMetadata);
    }
    
    @Override
    public final void onError(String descriptiveHtml, int entityErrorCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml. Any other error is ignored here and
        // leaves the previous value in place.
        if (entityErrorCode == -3 || entityErrorCode == -1) {
            this.owner.lastBadHtml = descriptiveHtml;
        }
    }
}
