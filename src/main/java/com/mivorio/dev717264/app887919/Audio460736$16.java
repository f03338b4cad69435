package com.mivorio.dev717264.app887919;

/**
 * Result callback for resolving one track's metadata for this owner and item.
 */
final class Audio460736$16 implements TrackLoader.ResultListener {

	final Audio460736 audio;
	final AudioItem item;
	
	Audio460736$16(Audio460736 owner, AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
			
	}

	@Override
	public final void onItemResolved(TrackMetadata metadata) {
		Audio460736.access$3100(audio, item, metadata);
	}

	@Override
	public final void onResolveError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 record the message. Other codes are ignored.
		if(errorCode == -3 || errorCode == -1)
		{
			audio.trackInfoError = errorMessage;
		}
		
	}

}
