/*
 * Result listener bound to one Audio460731 and one track. On success it passes the metadata to
 * showTrackInfo for that track, and for result codes -3 or -1 it stores the returned content text
 * in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460731$16 implements TrackLoader.ResultListener {
    final Audio460731 this$0;
    final AudioItem val$track;


    Audio460731$16(Audio460731 paramAudio460731, AudioItem paramAudioItem) {
        this.this$0 = paramAudio460731;
        this.val$track = paramAudioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$track, metadata);
    }

    @Override
    public final void onError(String contentText, int resultCode) {
    	if ((resultCode == -3) || (resultCode == -1)) {
    		this.this$0.lastBadHtml= contentText;
    	}
    }
}
