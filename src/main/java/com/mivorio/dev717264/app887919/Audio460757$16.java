package com.mivorio.dev717264.app887919;

/**
 * Passes the result of a metadata lookup for one item back to the activity.
 */
final class TrackMetadataCallback implements TrackLoader.ResultListener {
    final Audio460757 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio460757 audio460757, AudioItem item) {
        this.activity = audio460757;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
    	activity.showTrackMetadata(item, result);
    }
    
    @Override
    public final void onError(String errorMessage, int errorCode) {
    	// Only codes -3 and -1 keep the error message; every other code is ignored.
    	switch(errorCode) {
    	case -3:
    	case -1:
    		activity.trackInfoError = errorMessage;
    	}
    }
}
