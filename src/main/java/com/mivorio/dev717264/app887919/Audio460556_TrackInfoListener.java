/*
 * Turns a finished tag read into the track-info dialog for one item. Artist, album and year come
 * from the metadata, while the title and url come from the item. It closes dialog 3, fills the
 * owner's fields, updates the views and then opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Closes dialog 3, fills Audio460556's track fields from item and trackinfo, then shows dialog
 * 2.
 */
final class Audio460556_TrackInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460556 owner;
    final AudioItem item;

    Audio460556_TrackInfoListener(Audio460556 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are set to empty strings, so every field gets
        // a defined value even when nothing was read.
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
        // Shoutcast is always blank on this path, whether or not metadata came back.
        owner.trackInfoShoutcast = "";
        owner.trackInfoUrl = item.uri;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields and views are set, the reverse of the
        // defaults task's order.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
