/*
 * Shows the same track-info dialog as Audio460626$17 but without any TrackInfo, so only the item's
 * title and description are filled and every other info field is set empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460626$18
    implements Runnable
{

    Audio460626$18(Audio460626 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // The dialog is removed and the two helper calls run before the fields are filled, while
        // Audio460626$17 makes the access$5100 call after filling them.
        audio.removeDialog(3);
        Audio460626.access$4900(audio);
        Audio460626.access$5100(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio460626.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio460626 audio;
    final AudioItem item;
}
