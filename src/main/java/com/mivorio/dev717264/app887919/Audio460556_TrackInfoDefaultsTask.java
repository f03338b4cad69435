/*
 * Runnable that opens the track-info dialog when no tags are available. It closes dialog 3, resets
 * the owner's fields, takes the title and url from the item and blanks artist, album, year and
 * shoutcast. It then flags the info as showing and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the title and URL and all other fields blanked. Here prepareTrackInfoDialog runs
 * before the fields are set.
 */
final class Audio460556_TrackInfoDefaultsTask
    implements Runnable
{

    final Audio460556 owner;
    final AudioItem item;

    Audio460556_TrackInfoDefaultsTask(Audio460556 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoUrl = item.uri;
        // This is called only after every field is assigned, so the views pick up these values
        // rather than the reset ones.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
