/*
 * Handles a track-info result for one AudioItem: it removes dialog 3 and the progress indicator,
 * fills the activity's track info fields, updates the view and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460693$17
    implements TrackInfoListener
{

    final Audio460693 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.dismissProgress();
        Audio460693 loadmusic = audio;
        loadmusic.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings so values from an
        // earlier track are not left behind; title and description always come from the item.
        if(trackInfo != null)
        {
            loadmusic = audio;
            loadmusic.trackInfoArtist = trackInfo.artist;
            loadmusic = audio;
            loadmusic.trackInfoAlbum = trackInfo.album;
            loadmusic = audio;
            loadmusic.trackInfoYear = trackInfo.year;
        } else
        {
            Audio460693 loadmusic2 = audio;
            loadmusic2.trackInfoArtist = "";
            loadmusic2 = audio;
            loadmusic2.trackInfoAlbum = "";
            loadmusic2 = audio;
            loadmusic2.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoView();
        audio.showingTrackInfo = true;
        audio.refreshControls();
        audio.showDialog(2);
    }

    Audio460693$17(Audio460693 loadmusic, AudioItem audioitem)
    {
        audio = loadmusic;
        item = audioitem;
    }
}
