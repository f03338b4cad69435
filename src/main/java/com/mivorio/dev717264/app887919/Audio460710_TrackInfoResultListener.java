/*
 * Holds one activity and item. It forwards loaded metadata to Audio460710.showTrackInfo and keeps
 * the html of selected errors in the activity's lastBad7Html field.
 */
package com.mivorio.dev717264.app887919;

/**
 * Receives the result of loading stream info for a track.
 */
final class Audio460710_TrackInfoResultListener implements StreamInfoTask.LoadListener {

    final Audio460710 activity;
    final AudioItem item;

    Audio460710_TrackInfoResultListener(final Audio460710 activity, final AudioItem item) {

        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onLoaded(final TrackMetadata metadata) {

        Audio460710.showTrackInfo(this.activity, this.item, metadata);

    }

    @Override
    public final void onError(final String html, final int errorCode) {

        // Only error codes -3 and -1 keep the html; any other code is dropped.
        if ( ( errorCode == -3 )
            || ( errorCode == -1 ) ) {

            this.activity.lastBad7Html = html;

        }

    }

}
