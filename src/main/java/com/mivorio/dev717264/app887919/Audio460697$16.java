package com.mivorio.dev717264.app887919;

/**
 * Receives stream info for one AudioItem on behalf of Audio460697.
 */
final class Audio460697$16 implements StreamInfoTask.LoadListener {
    final Audio460697 owner;
    final AudioItem audioItem;

    Audio460697$16(Audio460697 audio, AudioItem item)
    {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        Audio460697.access$3100(owner, audioItem, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message. Any other error code is ignored.
        if ((code == -3) || (code == -1))
            owner.errorMessage = message;
    }
}
