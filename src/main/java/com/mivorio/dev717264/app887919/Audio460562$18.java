/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and shoutcast blank, after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460562$18 implements Runnable
{
    final Audio460562 outer;
    final AudioItem item;

    Audio460562$18(Audio460562 audio460562, AudioItem audioitem)
    {
        outer = audio460562;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        com.mivorio.dev717264.app887919.Audio460562.resetTrackInfo(outer);
        // Unlike Audio460562$17, clearTrackInfoState runs before the fields are set and the views
        // refreshed.
        com.mivorio.dev717264.app887919.Audio460562.clearTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        com.mivorio.dev717264.app887919.Audio460562.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
