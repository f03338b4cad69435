package com.mivorio.dev717264.app887919;

final class Audio460644$16 implements TrackLoader.ResultListener
    {        final Audio460644 audio;
        final AudioItem item;

        Audio460644$16(Audio460644 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackMetadata metadata)
        {
            Audio460644.access$3100(this.audio, this.item, metadata);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only error codes -3 and -1 store their message in audio.loadErrorMessage. Errors
            // with other codes are dropped here.
            if (code == -3 || code == -1) {
                this.audio.loadErrorMessage = message;
            }
        }
    }
