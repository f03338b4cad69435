/*
 * Fills the activity's track-info fields when info arrives for one AudioItem, then replaces dialog
 * 3 with dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460730$17 implements TrackInfoListener {
    final Audio460730 this$0;
    final AudioItem val$item;
    
    Audio460730$17(Audio460730 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio460730.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still opens the dialog: artist, album and year become empty strings,
        // while title and description always come from the item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whether or not trackinfo was null.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio460730.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio460730.access$5100(this$0);
        this$0.showDialog(2);
    }
}
