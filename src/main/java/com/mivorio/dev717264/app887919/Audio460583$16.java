package com.mivorio.dev717264.app887919;

final class Audio460583$16 implements TrackMetadataLoader.ResultListener {
    final Audio460583 audio;
    final AudioItem item;

    Audio460583$16(Audio460583 audio, AudioItem audioitem)
    {
                super();
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        Audio460583.access$3100(audio, item, trackmetadata);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 update statusMessage; every other code is ignored.
        if (code == -3 || code == -1) {
            audio.statusMessage = message;
        }
    }
}
