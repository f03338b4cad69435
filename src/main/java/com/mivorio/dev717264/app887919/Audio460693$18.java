/*
 * Shows the track info dialog for one AudioItem with only its title and description, clearing
 * artist, album, year and shoutcast, after removing dialog 3 and the progress indicator.
 */
package com.mivorio.dev717264.app887919;

final class Audio460693$18
    implements Runnable
{

    final Audio460693 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.dismissProgress();
        // Unlike the listener in Audio460693$17, controls are refreshed before the fields change
        // and before showingTrackInfo is set.
        audio.refreshControls();
        Audio460693 loadmusic = audio;
        loadmusic.trackInfoTitle = item.title;
        loadmusic = audio;
        loadmusic.trackInfoArtist = "";
        loadmusic = audio;
        loadmusic.trackInfoAlbum = "";
        loadmusic = audio;
        loadmusic.trackInfoYear = "";
        loadmusic = audio;
        loadmusic.trackInfoShoutcast = "";
        loadmusic = audio;
        loadmusic.trackInfoDescription = item.description;
        audio.updateTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio460693$18(Audio460693 loadmusic, AudioItem audioitem)
    {
        audio = loadmusic;
        item = audioitem;
    }
}
