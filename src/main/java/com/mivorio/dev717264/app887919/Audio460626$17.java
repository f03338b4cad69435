/*
 * Fills the track-info fields of an Audio460626 instance from a TrackInfo answer for one
 * AudioItem, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460626$17
    implements TrackInfoListener
{

    Audio460626$17(Audio460626 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio460626.access$4900(audio);
        audio.infoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blanked; the title
        // and description always come from the item.
        if(trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // Cleared in both paths, since TrackInfo supplies no value for it.
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio460626.access$4700(audio);
        audio.showingTrackInfo = true;
        Audio460626.access$5100(audio);
        audio.showDialog(2);
    }

    final Audio460626 audio;
    final AudioItem item;
}
