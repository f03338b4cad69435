/*
 * Runnable that shows track info for one Audio460683 item without using any lookup result. It
 * clears the fields and fills only the title and description from the item. It then refreshes the
 * views and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio460683_TrackInfoDefaultsTask
    implements Runnable
{

    final Audio460683 owner;
    final AudioItem item;

    Audio460683_TrackInfoDefaultsTask(Audio460683 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // This runs before any field is filled and before showingTrackInfo is set, unlike the
        // listener path.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Every other field is emptied so nothing from the previous track is left on screen.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
