package com.mivorio.dev717264.app887919;

final class Audio460627$16
    implements TrackLoader.ResultListener
{

	final Audio460627 audio;
    final AudioItem item;

    Audio460627$16(Audio460627 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;

    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned html; all other codes are ignored.
        if(errorCode == -3 || errorCode == -1)
        {
        	audio.lastBadHtml = html;
        }
    }
}
