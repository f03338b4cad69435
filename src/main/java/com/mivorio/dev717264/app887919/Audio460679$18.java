/*
 * Runnable that opens dialog 2 for one AudioItem, showing only its title and description; every
 * other track-info field is set to an empty string.
 */
package com.mivorio.dev717264.app887919;

final class Audio460679$18 implements Runnable
{
    final Audio460679 audio;
    final AudioItem item;

    Audio460679$18(Audio460679 audio2, AudioItem audioitem)
    {
        audio = audio2;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.dismissTrackInfoProgress();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are assigned before refreshTrackInfoFields, so it reads this item's values.
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
