/*
 * Runnable that shows the track info dialog using only the AudioItem's title and description, with
 * every other trackInfo field blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460787$18
    implements Runnable
{

    final Audio460787 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio460787.access$4900(outer);
        // Unlike in Audio460787$17, access$5100 runs here before the fields are filled in.
        Audio460787.access$5100(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio460787.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio460787$18(Audio460787 audio460787, AudioItem audioitem)
    {
        super();
        outer = audio460787;
        item = audioitem;
    }
}
