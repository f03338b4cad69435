/*
 * Forwards track loader callbacks for one captured AudioItem to its Audio460699 owner, passing
 * loaded metadata on together with that item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460699$16 implements TrackLoader.ResultListener {
    final com.mivorio.dev717264.app887919.Audio460699 owner;
    final com.mivorio.dev717264.app887919.AudioItem item;

    Audio460699$16(com.mivorio.dev717264.app887919.Audio460699 audio460699, com.mivorio.dev717264.app887919.AudioItem audioItem) {
        this.owner = audio460699;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        com.mivorio.dev717264.app887919.Audio460699.access$3100(owner, item, metadata);
    }

    @Override
    public final void onResult(String html, int result) {
        // Only result codes -3 and -1 store the HTML; any other code leaves lastBadHtml holding
        // its previous value.
        if (result == -3 || result == -1) {
            owner.lastBadHtml = html;
        }
    }
}
