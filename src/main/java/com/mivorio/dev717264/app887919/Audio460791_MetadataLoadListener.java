/*
 * Passes loaded metadata to Audio460791.access$3100 together with the activity and its item. On
 * error it may store the message in streamErrorMessage.
 */
package com.mivorio.dev717264.app887919;

final class Audio460791_MetadataLoadListener implements StreamInfoTask.LoadListener {
    final Audio460791 audio;
    final AudioItem item;

    Audio460791_MetadataLoadListener(Audio460791 paramAudio460791,
			AudioItem paramAudioItem) {
        audio = paramAudio460791;
        item = paramAudioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata paramTrackMetadata) {
        Audio460791.access$3100(audio, item, paramTrackMetadata);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // only these error codes keep their message for display
        if (paramInt == -3 ||
			paramInt == -1) {
            // Codes -3 and -1 overwrite any earlier message; every other code leaves
            // streamErrorMessage as it was.
            audio.streamErrorMessage = paramString;
        }
    }
}
