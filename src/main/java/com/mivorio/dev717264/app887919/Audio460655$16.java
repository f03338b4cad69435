/*
 * Takes track-loading results for one AudioItem on behalf of an Audio460655, passing metadata with
 * the item to Audio460655.access$3100 and keeping only some error messages.
 */
package com.mivorio.dev717264.app887919;

final class Audio460655$16 implements TrackLoader.ResultListener {
    final Audio460655 this$0;
    final AudioItem val$item;

    Audio460655$16(Audio460655 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        Audio460655.access$3100(this$0, val$item, metadata);
    }

    @Override
    public final void onError(String message, int trackLoaderError) {
        // Only codes -3 and -1 store the message in trackLoaderErrorMessage; other codes are
        // dropped.
        if (trackLoaderError == -3 || trackLoaderError == -1) {
            this$0.trackLoaderErrorMessage = message;
        }
    }
}
