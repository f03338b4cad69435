/*
 * Result listener bound to an Audio460725 and one AudioItem: loaded metadata goes with the item to
 * Audio460725.access$3100, and a response with code -3 or -1 is kept as lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460725$16 implements TrackLoader.ResultListener {

    final Audio460725 this$0;

    final AudioItem item;

    Audio460725$16(Audio460725 audio, AudioItem item)
    {
        super();
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        Audio460725.access$3100(this$0, item, trackmetadata);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

}
