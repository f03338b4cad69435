package com.mivorio.dev717264.app887919;

final class Audio460800$16 implements TrackLoader.ResultListener
{
    final Audio460800 audio;
    final AudioItem item;

    Audio460800$16(Audio460800 audio_, AudioItem item_) 
	{
        audio = audio_;
        item = item_;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackData) 
	{
        // Passes the loaded metadata back to the owner along with the item it was requested for.
        Audio460800.access$3100(audio, item, trackData);
    }

    /**
     * Only codes -3 and -1 record a message. For any other code, errorMessage keeps its previous
     * value.
     */
    @Override
    public final void onError(java.lang.String errorMessage, int errorCode) 
	{
		// Record the error message for error codes -3 and -1.
		if (errorCode == -3 || errorCode == -1) 
		{
			audio.errorMessage = errorMessage;
		}
	}
}
