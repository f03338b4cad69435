package com.mivorio.dev717264.app887919;

final class Audio460752$16
    implements StreamInfoTask.LoadListener
{

    Audio460752$16(Audio460752 audio460752, AudioItem audioitem)
    {
        this.audio = audio460752;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the string in lastBadHtml; other errors are dropped.
        if (i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    final Audio460752 audio;
    final AudioItem item;
}
