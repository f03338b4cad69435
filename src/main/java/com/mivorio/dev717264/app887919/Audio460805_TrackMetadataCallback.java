/*
 * Forwards loaded metadata with its item to Audio460805.showTrackInfo. On error it stores the
 * string in lastBadHtml only for codes -3 and -1 and ignores other codes.
 */
package com.mivorio.dev717264.app887919;

final class Audio460805_TrackMetadataCallback implements TrackLoader.ResultListener {

    final Audio460805 owner;
    final AudioItem item;

    Audio460805_TrackMetadataCallback(Audio460805 audio460805, AudioItem ai)
    {
        owner = audio460805;
        item = ai;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        Audio460805.showTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

}
