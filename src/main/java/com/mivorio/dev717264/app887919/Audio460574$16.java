package com.mivorio.dev717264.app887919;

final class Audio460574$16 implements TrackLoader.ResultListener
{

    final Audio460574 owner;
    final AudioItem item;

     Audio460574$16(Audio460574 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message as lastBadHtml; all other codes are ignored.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackmetadata)
    {
        Audio460574.showTrackInfo(owner, item, trackmetadata);
    }
}
