package com.mivorio.dev717264.app887919;

final class Audio460810$16
    implements TrackLoader.ResultListener
{

    Audio460810$16(Audio460810 audio460810, AudioItem audioitem1)
    {
        owner = audio460810;
        item = audioitem1;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        Audio460810.access$3100(owner, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message on the owner; every other error is dropped.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    final Audio460810 owner;
    final AudioItem item;
}
