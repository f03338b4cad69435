/*
 * Forwards a track-load result for the captured AudioItem, with its metadata, to
 * Audio460765.access$3100, and keeps some messages as the owner's trackErrorMessage.
 */
package com.mivorio.dev717264.app887919;

final class Audio460765$16 implements com.mivorio.dev717264.app887919.TrackLoader.ResultListener {

    final com.mivorio.dev717264.app887919.Audio460765 this$0; /* synthetic field */
    final com.mivorio.dev717264.app887919.AudioItem val$a; /* synthetic field */

    Audio460765$16(com.mivorio.dev717264.app887919.Audio460765 audio460765, com.mivorio.dev717264.app887919.AudioItem audioitem) {
        this.this$0 = audio460765;
        this.val$a = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackmetadata) {
        Audio460765.access$3100(this.this$0, this.val$a, trackmetadata);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this$0.trackErrorMessage = message;
                break;
        }
    }
}
