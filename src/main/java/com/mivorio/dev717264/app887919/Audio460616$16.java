package com.mivorio.dev717264.app887919;

/**
 * A class encapsulating what we do with the metadata once we've loaded it.
 */
 
final class Audio460616$16 implements TrackLoader.ResultListener {
		
	final Audio460616 outer;
	final AudioItem localItem;
		
	Audio460616$16(Audio460616 outer, AudioItem item) {
		this.outer = outer;
		localItem = item;
	}
		
	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio460616.access$3100(outer, localItem, metadata);
	}
	   	   				
	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 are stored in trackError. Any other code is dropped, and trackError
		// keeps its previous value.
		if (errorCode == -3 || errorCode == -1) { 
			outer.trackError = error;
		}
	}
}
