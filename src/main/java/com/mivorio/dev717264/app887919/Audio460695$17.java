package com.mivorio.dev717264.app887919;

final class Audio460695$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio460695.access$4900(outer);
        outer.trackInfoTitle = item.title;
        // With no track info the artist, album and year are cleared, so values from a previously
        // shown item never carry over.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio460695.access$4700(outer);
        // The fields and this flag are set before showDialog(2), so the dialog is built from the
        // new values.
        outer.showingTrackInfo = true;
        Audio460695.access$5100(outer);
        outer.showDialog(2);
    }

    Audio460695$17(Audio460695 audio, AudioItem audioitem)
    {
        super();
        outer = audio;
        item = audioitem;
    }

    final Audio460695 outer;
    final AudioItem item;
}
