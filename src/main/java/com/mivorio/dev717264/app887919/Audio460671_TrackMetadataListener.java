/*
 * Forwards a metadata lookup result for one AudioItem to Audio460671.showTrackInfo, first
 * recording a failed lookup on the owner.
 */
package com.mivorio.dev717264.app887919;

/**
 * Routes a track's metadata result back to Audio460671, along with the track it was requested for.
 */
final class Audio460671_TrackMetadataListener implements TrackInfoTask.Listener {
            private Audio460671 owner;
            private AudioItem track;
            
            Audio460671_TrackMetadataListener(final Audio460671 owner, final AudioItem track) {
                this.owner = owner;
                this.track = track;
            }
            
            @Override
            public final void onTrackInfo(final TrackMetadata trackMetadata) {
                // A failure keeps the track's uri, so it is not asked again.
                if (trackMetadata == TrackMetadata.empty()) {
                    // Reached only for the exact object TrackMetadata.empty() returns, since ==
                    // compares references; a null result skips this step.
                    this.owner.lastBadHtml = this.track.uri;
                }
                // Called in both cases, so a failed result is shown too.
                this.owner.showTrackInfo(this.track, trackMetadata);
            }
}
