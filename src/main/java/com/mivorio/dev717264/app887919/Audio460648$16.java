package com.mivorio.dev717264.app887919;

/**
 * Listener for one item's stream info, holding the screen and the item it was started for.
 */
final class Audio460648$16 implements StreamInfoTask.LoadListener {
    final /* synthetic */ Audio460648 audio;
    final /* synthetic */ AudioItem val$item;

    Audio460648$16(Audio460648 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        Audio460648.access$3100(this.audio, this.val$item, trackMetadata);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only status codes -3 and -1 update the status message; every other code is ignored.
        if (i == -3 || i == -1) {
            this.audio.statusMessage = str;
        }
    }
}
