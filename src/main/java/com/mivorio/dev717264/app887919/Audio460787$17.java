/*
 * Receives track info for an AudioItem and fills the trackInfo fields of the Audio460787 activity,
 * then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460787$17
    implements TrackInfoListener
{

    final Audio460787 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never shown together.
        outer.removeDialog(3);
        Audio460787.access$4900(outer);
        outer.trackInfoTitle = item.title;
        // A null trackinfo blanks the artist, album and year, so values from an earlier track
        // never carry over.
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
        // The title and description always come from the item, not from trackinfo, and the
        // shoutcast field is always cleared.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio460787.access$4700(outer);
        outer.showingTrackInfo = true;
        Audio460787.access$5100(outer);
        outer.showDialog(2);
    }

    Audio460787$17(Audio460787 audio460787, AudioItem audioitem)
    {
        super();
        outer = audio460787;
        item = audioitem;
    }
}
