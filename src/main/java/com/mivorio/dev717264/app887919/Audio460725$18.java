/*
 * Shows dialog 2 for one AudioItem when no track info is available. It closes dialog 3 and fills
 * only the item's title and description, leaving artist, album, year and Shoutcast blank. Unlike
 * the info listener, it calls access$5100 before the fields are set.
 */
package com.mivorio.dev717264.app887919;

final class Audio460725$18
    implements Runnable
{

    final Audio460725 this$0;

    final AudioItem item;

    Audio460725$18(Audio460725 audio, AudioItem item)
    {
        super();
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio460725.access$4900(this$0);
        Audio460725.access$5100(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio460725.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
