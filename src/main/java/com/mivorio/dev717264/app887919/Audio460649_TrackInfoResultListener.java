package com.mivorio.dev717264.app887919;

/** Result listener for lookup of track information */
final class Audio460649_TrackInfoResultListener implements TrackMetadataLookup.ResultListener {

    final Audio460649 activity;

    final AudioItem item;

    Audio460649_TrackInfoResultListener(final Audio460649 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the metadata straight away; this listener adds no checks of its own.
     */
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        Audio460649.showTrackInfo(activity, item, metadata);
    }

    /**
     * Other error codes are dropped without any feedback to the user.
     */
    @Override
    public final void onError(final String message, final int which) {
        // Only these error codes carry content worth remembering
        if (which == -3 || which == -1) {
            // Overwrites any message kept from an earlier lookup.
            activity.mLastBadHtml = message;
        }
    }
}
