package com.mivorio.dev717264.app887919;

/**
 * Receives the result of a track lookup for an audio item.
 */
final class Audio460696$16 implements TrackLookup.Callback {
    final Audio460696 audio;
    final AudioItem item;

    Audio460696$16(Audio460696 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Passes the result on together with the item this lookup was made for.
     */
    @Override
    public final void onResult(TrackLookupResult response) {
        Audio460696.access$3100(audio, item, response);
    }

    @Override
    public final void onError(String list, int code) {
        // Only codes -3 and -1 store the list. Any other error code is ignored.
        if (code == -3 || code == -1) {
            audio.trackLookupList = list;
        }
    }
}
