/*
 * Shows the track info dialog for an AudioItem with only its title and description, clearing
 * artist, album, year and shoutcast.
 */
package com.mivorio.dev717264.app887919;

final class Audio460630$18
    implements Runnable
{

    Audio460630$18(Audio460630 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideMainLayouts();
        // updateTrackInfo is called here before the fields below are assigned, whereas
        // Audio460630$17 assigns them first.
        audio.updateTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio460630 audio;
    private final AudioItem item;
}
