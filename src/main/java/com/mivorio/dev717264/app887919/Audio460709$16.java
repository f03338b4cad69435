/*
 * Receives the parse result for one AudioItem and hands it, with that item, to
 * handlePlaylistResult on the owning Audio460709.
 */
package com.mivorio.dev717264.app887919;

final class Audio460709$16 implements PlaylistParser.Listener {
    final Audio460709 this$0;
    final AudioItem val$item;

    Audio460709$16(Audio460709 audio460709, AudioItem audio_item) {
        this$0 = audio460709;
        val$item = audio_item;
    }

    @Override
    public final void onPlaylistResult(ParsedPlaylist pc)
    {
        this$0.handlePlaylistResult(val$item, pc);
    }

    @Override
    public final void onLoadError(String url, int resultCode)
    {
        // Only result codes -3 and -1 record the URL in lastBadHtml; every other error code is
        // ignored.
        if (resultCode == -3 || resultCode == -1) {
            this$0.lastBadHtml = url;
        }
    }
}
