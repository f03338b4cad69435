package com.mivorio.dev717264.app887919;

final class Audio460663$16 implements MetadataClient.ResultListener {

	final Audio460663 this$0;
	final AudioItem val$item;
	
	Audio460663$16(Audio460663 audio460663, AudioItem audioitem) {
		this$0 = audio460663;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		Audio460663.access$3100(this$0, val$item, result);   
	}

	@Override
	public final void onError(String error, int httpStatus) {
		// The error text is kept in lastErrorHtml only for httpStatus -3 or -1. Other errors are
		// dropped.
		if (httpStatus == -3 || 
				httpStatus == -1) {
			this$0.lastErrorHtml = error;
		}
	}
}
