package com.mivorio.dev717264.app887919;

final class AudioItemLoadCallback implements StreamInfoTask.LoadListener {
    final Audio460812 outer;
    private final AudioItem item;

    AudioItemLoadCallback(Audio460812 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev717264.app887919.StreamInfoTask.LoadListener
    public final void onLoaded(TrackMetadata info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override // com.mivorio.dev717264.app887919.StreamInfoTask.LoadListener
    public final void onPostProcessed(String html, int postProcessingStatus) {
        // Only post-processing codes -3 and -1 store the HTML on the activity; any other code
        // leaves lastBadHtml as it was.
        if (postProcessingStatus == -3 || postProcessingStatus == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
