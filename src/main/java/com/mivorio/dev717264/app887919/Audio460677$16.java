package com.mivorio.dev717264.app887919;

/**
 * Receives metadata results for a single item.
 */
final class Audio460677$16 implements TrackMetadataLoader.LoadListener
{

    final Audio460677 audio;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        Audio460677.access$3100(audio, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
    	// Only error codes -3 and -1 record the text. All other codes are ignored.
    	if(i == -3 || i == -1) {
    		audio.lastBadHtml = s;
    	}
    }

    Audio460677$16(Audio460677 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }
}
