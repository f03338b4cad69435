package com.mivorio.dev717264.app887919;

/**
 * Receives the result of loading an item's track metadata.
 */
final class Audio460747$16 implements TrackLoader.ResultListener {

    final Audio460747 owner;

    final AudioItem item;

    Audio460747$16(Audio460747 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata) {
        // Passes the item captured at construction together with the metadata.
        Audio460747.access$3100(owner, item, metadata);
    }

    /**
     * Other error codes leave downloadErrorMessage unchanged, so an earlier message may remain.
     */
    @Override
    public final void onDownloadError(String message, int error) {
        // only errors -3 and -1 keep their message
        if ((error == -3) || (error == -1))
            owner.downloadErrorMessage = message;
    }
}
