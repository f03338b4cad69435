/*
 * Callback that loads a TrackInfo result for one AudioItem into Audio460679's track-info fields
 * and opens dialog 2, after removing dialog 3. The title and description always come from the
 * item; artist, album and year come from the result.
 */
package com.mivorio.dev717264.app887919;

final class Audio460679$17 implements TrackInfoListener
{
    final Audio460679 audio;
    final AudioItem item;

    Audio460679$17(Audio460679 audio2, AudioItem audioitem)
    {
        audio = audio2;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always empty on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.dismissTrackInfoProgress();
        audio.showDialog(2);
    }
}
