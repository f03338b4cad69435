/*
 * Removes dialog 3 and shows dialog 2 using only the captured item's title and description,
 * clearing every other track-info field.
 */
package com.mivorio.dev717264.app887919;

final class Audio460712$18 implements Runnable
{
    final AudioItem val$item;
    final Audio460712 this$0;
    Audio460712$18(Audio460712 this$0, AudioItem paramAudioItem)
    {
        this.this$0 = this$0;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audio460712.access$4900(this.this$0);
        // Unlike the listener in Audio460712$17, this calls access$5100 before the fields are set
        // rather than after access$4700.
        Audio460712.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio460712.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
