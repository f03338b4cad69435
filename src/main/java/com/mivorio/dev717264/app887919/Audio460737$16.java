package com.mivorio.dev717264.app887919;

class Audio460737$16
        implements BaseAndroidTask.LoadListener
{
    final Audio460737 activity;
    final AudioItem item;

    @Override
    public void onLoaded (TrackMetadata track) {
        activity.proceedWithPlayback(item, track);
    }

    @Override
    public void onFailed (String error, int loadResult) {
        // Only load results -1 and -3 record the error text. Other failures leave streamError
        // unchanged.
        if (loadResult == -1 || loadResult == -3)
            activity.streamError = error;
    }

    Audio460737$16 (Audio460737 paramAudio460737, AudioItem paramAudioItem)
    {
        activity = paramAudio460737;
        item = paramAudioItem;
    }
}
