/*
 * Opens the info dialog on the 460810 screen when a bundled track's asset cannot be opened, in
 * place of the tag lookup that could not start.
 */
package com.mivorio.dev717264.app887919;

final class Audio460810_TrackInfoDefaultsTask
    implements Runnable
{

    Audio460810_TrackInfoDefaultsTask(Audio460810 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike the onTrackInfo path, prepareTrackInfoDialog runs here before the fields are set,
        // not after.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // No metadata on this path: the dialog shows only the item's title and description.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // showingTrackInfo is set just before this call, since onPrepareDialog fills the view only
        // while it is true.
        owner.showDialog(2);
    }

    final Audio460810 owner;
    final AudioItem item;
}
