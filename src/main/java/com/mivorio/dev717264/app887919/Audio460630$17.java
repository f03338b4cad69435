/*
 * When track info for an AudioItem arrives, this listener fills the trackInfo fields of
 * Audio460630 from the result and the item, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460630$17
    implements TrackInfoListener
{

    Audio460630$17(Audio460630 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.hideMainLayouts();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than leaving values from an earlier
        // track.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call, whether or not track info was found.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.updateTrackInfo();
        audio.showDialog(2);
    }

    private final Audio460630 audio;
    private final AudioItem item;
}
