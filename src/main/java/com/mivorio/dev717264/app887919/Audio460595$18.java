package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the item's title and description. Unlike the listener path, access$5100
 * runs before the fields are filled.
 */
final class Audio460595$18
    implements Runnable
{

    Audio460595$18(Audio460595 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio460595.access$4900(audio);
        Audio460595.access$5100(audio);
        audio.trackTitle = item.title;
        // Blanked so no values from an earlier track remain.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio460595.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio460595 audio;
    final AudioItem item;
}
