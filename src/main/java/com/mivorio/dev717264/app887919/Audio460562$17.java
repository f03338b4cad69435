/*
 * Fills the outer Audio460562's track-info fields from a TrackInfo result for one AudioItem,
 * refreshes its views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460562$17 implements com.mivorio.dev717264.app887919.TrackInfoListener
{
    final Audio460562 outer;
    final AudioItem item;

    Audio460562$17(Audio460562 audio460562, AudioItem audioitem)
    {
        outer = audio460562;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        com.mivorio.dev717264.app887919.Audio460562.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year; title and description always come from the
        // item, and shoutcast is always blanked.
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
        com.mivorio.dev717264.app887919.Audio460562.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // Here clearTrackInfoState runs after the views are refreshed and the flag is set.
        com.mivorio.dev717264.app887919.Audio460562.clearTrackInfoState(outer);
        outer.showDialog(2);
    }
}
