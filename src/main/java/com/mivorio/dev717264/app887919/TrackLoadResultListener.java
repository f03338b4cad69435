package com.mivorio.dev717264.app887919;

final class TrackLoadResultListener implements TrackInfoTask.Listener {

        final Audio460592 owner;
        final AudioItem item;

        TrackLoadResultListener(Audio460592 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            // A failure stores the item's uri, so it is not asked again.
            if (metadata == TrackMetadata.empty()) {
                owner.lastBadHtml = item.uri;
            }
            owner.showTrackInfo(item, metadata);
        }
}
