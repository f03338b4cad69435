package com.mivorio.dev717264.app887919;

final class Audio460566$16
implements MetadataLoader.Listener
{

    Audio460566$16(Audio460566 audio460566, AudioItem ai)
    {
        owner = audio460566;
        item = ai;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata mdCopy)
    {
        Audio460566.access$3100(owner, item, mdCopy);
    }

    @Override
    public final void onError(String desc, int errorCode)
    {
        // Codes -1 and -3 keep the description in owner.metadataError; -2 and any other code are
        // ignored.
        switch(errorCode)
        {
        case -2: 
        default:
            break;

        case -3: 
        case -1: 
            owner.metadataError = desc;
            break;
        }
    }

    final Audio460566 owner;
    final AudioItem item;
}
