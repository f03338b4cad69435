package com.mivorio.dev717264.app887919;

/**
 * Fills the track fields from the item and the returned info, then shows dialog 2.
 */
final class Audio460595$17
    implements TrackInfoListener
{

    Audio460595$17(Audio460595 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio460595.access$4900(audio);
        audio.trackTitle = item.title;
        // Null info still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if(trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // Always cleared on this path.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio460595.access$4700(audio);
        audio.showingTrackInfo = true;
        Audio460595.access$5100(audio);
        audio.showDialog(2);
    }

    final Audio460595 audio;
    final AudioItem item;
}
