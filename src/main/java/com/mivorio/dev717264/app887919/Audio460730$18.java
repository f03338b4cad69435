/*
 * Shows track info for one AudioItem using only its title and description, blanking the other
 * fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460730$18 implements Runnable {
    final Audio460730 this$0;
    final AudioItem val$item;
    
    Audio460730$18(Audio460730 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio460730.access$4900(this$0);
        // Unlike Audio460730$17, this calls access$5100 before the fields are filled, not after
        // showingTrackInfo is set.
        Audio460730.access$5100(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio460730.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
