package com.mivorio.dev717264.app887919;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460670, AudioItem

final class Audio460670$17
    implements TrackInfoListener
{

    final Audio460670 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio460670.access$4900(this$0);
        this$0.trackTitle = val$item.title;
        // A null trackinfo sets empty strings, so the previous track's artist, album and year are
        // never shown.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // The shoutcast field is always cleared, because this item's details come from trackinfo
        // and the item itself.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio460670.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio460670.access$5100(this$0);
        // The dialog is shown only after every track field has been set.
        this$0.showDialog(2);
    }

    Audio460670$17(Audio460670 audio460670, AudioItem audioitem)
    {
        this$0 = audio460670;
        val$item = audioitem;
    }
}
