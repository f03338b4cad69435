package com.mivorio.dev717264.app887919;

final class TrackLoadResultListener implements TrackLoader.ResultListener {

        final Audio460592 owner;
        final AudioItem item;

        TrackLoadResultListener(Audio460592 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            owner.onTrackLoaded(item, metadata);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 store the message. Other codes are ignored and leave any
            // earlier message in place.
            if (code == -3 || code == -1) {
                owner.trackErrorMessage = message;
            }
        }
}
