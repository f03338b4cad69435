/*
 * Handles a track lookup for one audio item: on success it passes the metadata to showTrackInfo,
 * and for error code -3 or -1 it keeps the response text.
 */
package com.mivorio.dev717264.app887919;

final class Audio460721$16 implements TrackLoader.ResultListener {
final AudioItem item;
final Audio460721 this$0;

Audio460721$16(Audio460721 audio, AudioItem audioItem) {
	this$0 = audio;
	item = audioItem;
}

@Override
public final void onResult(TrackMetadata track) {
	this$0.showTrackInfo(item, track);
}

@Override
public final void onError(String response, int error) {
	// Other error codes are ignored and leave lastBadHtml unchanged.
	if (error == -3 || error == -1) {
		this$0.lastBadHtml = response;
	}
}

}
