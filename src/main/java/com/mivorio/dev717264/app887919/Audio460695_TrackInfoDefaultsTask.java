/*
 * Runnable that fills Audio460695's track-info fields without any metadata, using the item's title
 * and description, and then opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460695_TrackInfoDefaultsTask
    implements Runnable
{

    @Override
    public final void run()
    {
        // The same steps as the listener with info, but all metadata except title and description
        // is blank.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // prepareTrackInfoDialog runs right after the reset, so anything it reads from the track
        // fields still holds the reset values, not this item's.
        outer.prepareTrackInfoDialog();
        // Only the item's own title and description are shown.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Called only after every assignment above, so any field it reads already has this item's
        // values.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio460695_TrackInfoDefaultsTask(Audio460695 audio, AudioItem audioitem)
    {
        super();
        outer = audio;
        item = audioitem;
    }

    final Audio460695 outer;
    final AudioItem item;
}
