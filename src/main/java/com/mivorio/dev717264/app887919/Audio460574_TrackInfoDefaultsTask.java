/*
 * Shows dialog 2 for an item that has no fetched metadata. It resets the track info and prepares
 * the dialog before filling any field, and refreshes the views only once all fields are set.
 */
package com.mivorio.dev717264.app887919;

final class Audio460574_TrackInfoDefaultsTask implements Runnable
{

    final Audio460574 owner;
    final AudioItem item;

     Audio460574_TrackInfoDefaultsTask(Audio460574 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This path shows only the item's title and description; every other field is blank.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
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
