/*
 * Receives the result of a stream info load for one AudioItem and passes it back to the
 * Audio460705 it holds, with that item attached to the loaded TrackMetadata.
 */
package com.mivorio.dev717264.app887919;

final class Audio460705$16 implements StreamInfoTask.LoadListener {
    final Audio460705 audio;
    final AudioItem item;

    Audio460705$16(Audio460705 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata) {
        Audio460705.access$3100(audio, item, trackmetadata);
    }

    @Override
    public final void onError(String errorMsg, int resultCode) {
        // only codes -3 and -1 keep their message
        if (resultCode == -3 || resultCode == -1) {
            // Any other result code leaves streamError unchanged.
            audio.streamError = errorMsg;
        }
    }
}
