/*
 * Receives a StreamInfoTask result for one captured AudioItem, passing the item and metadata to
 * access$3100 on this$0.
 */
package com.mivorio.dev717264.app887919;

final class Audio460712$16 implements StreamInfoTask.LoadListener
{
    final AudioItem val$item;
    final Audio460712 this$0;
    Audio460712$16(Audio460712 this$0, AudioItem paramAudioItem)
    {
        this.this$0 = this$0;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        Audio460712.access$3100(this.this$0, this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml; other errors are ignored.
        if ((errorCode == -3) || (errorCode == -1))
        {
            this.this$0.lastBadHtml = html;
        }
    }
}
