/*
 * Connects TrackLoader to one activity and item. Loaded metadata goes to
 * Audio460727.handleTrackMetadata, and a failure can at most record html.
 */
package com.mivorio.dev717264.app887919;

final class Audio460727_TrackLoadListener implements TrackLoader.ResultListener
{
    @Override
    public final void onMetadataLoaded(TrackMetadata meta)
    {
        final Audio460727 audio = outer;  
        Audio460727.handleTrackMetadata(audio, item, meta);
    }

    @Override
    public final void onLoadFailed(String html, int failcode)
    {
        // The html is kept in lastBadHtml only for fail codes -3 and -1; other failures leave it
        // unchanged.
        if (failcode == -3 || failcode == -1)
            outer.lastBadHtml = html;
    }

    private final Audio460727 outer;
    private final AudioItem item;

    Audio460727_TrackLoadListener(Audio460727 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

}
