/*
 * Shows fetched TrackMetadata, which may be null, in dialog 2 for one item. After closing dialog 3
 * and resetting, it takes title and description from the item and artist, album and year from the
 * metadata. It then blanks shoutcast, refreshes the views, and only then prepares and shows the
 * dialog.
 */
package com.mivorio.dev717264.app887919;

final class Audio460574_TrackInfoListener implements TrackInfoTask.Listener
{

    final Audio460574 owner;
    final AudioItem item;

     Audio460574_TrackInfoListener(Audio460574 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // do not show.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        // Prepared after the views are refreshed, the reverse of the defaults task's order.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
