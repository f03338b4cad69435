/*
 * Listener that shows loaded track metadata for one item on the activity, or keeps the returned
 * HTML on certain errors.
 */
package com.mivorio.dev717264.app887919;

    final class Audio460578$16 implements StreamInfoTask.LoadListener {
        final Audio460578 activity;
        final AudioItem val$item;

        Audio460578$16(Audio460578 activity, AudioItem val$item) {
            this.activity = activity;
            this.val$item = val$item;
        }

        @Override
        public final void onLoaded(TrackMetadata trackMetadata) {
            activity.showTrackInfo(val$item, trackMetadata);
        }

        @Override
        public final void onError(String badHtml, int code) {
            // Only codes -3 and -1 keep the HTML; other error codes change nothing.
            if (code == -3 || code == -1) {
                activity.lastBadHtml = badHtml;
            }
        }
    }
