/*
 * Fills the track info fields of an Audio460725 for one AudioItem once its info arrives, then
 * shows dialog 2. Dialog 3 is closed first. Title and description come from the item; artist,
 * album and year come from the info, or are blank when it is null. The Shoutcast field is always
 * cleared. After filling the fields it calls access$4700, sets showingTrackInfo, calls access$5100
 * and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460725$17 implements com.mivorio.dev717264.app887919.TrackInfoListener {

    final Audio460725 this$0;

    final AudioItem item;

    Audio460725$17(Audio460725 audio, AudioItem item)
    {
        super();
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio460725.access$4900(this$0);
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with only the item's own title and description.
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
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio460725.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio460725.access$5100(this$0);
        this$0.showDialog(2);
    }

}
