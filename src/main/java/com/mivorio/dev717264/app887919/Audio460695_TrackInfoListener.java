/*
 * Fills Audio460695's track-info fields when a lookup finishes. The title and description come
 * from the captured item, the artist, album and year come from the metadata or are blank when it
 * is null, and Shoutcast is always blank. The views are then refreshed and dialog 2 opens.
 */
package com.mivorio.dev717264.app887919;

final class Audio460695_TrackInfoListener
    implements TrackInfoTask.Listener
{

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        outer.removeDialog(3);
        // Clears every field before the selected ones are reassigned below.
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // With no track info the artist, album and year are cleared, so values from a previously
        // shown item never carry over.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // The fields and this flag are set before showDialog(2), so the dialog is built from the
        // new values.
        outer.showingTrackInfo = true;
        // Unlike the defaults task, prepareTrackInfoDialog runs here only after the fields, the
        // view update and the flag.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    Audio460695_TrackInfoListener(Audio460695 audio, AudioItem audioitem)
    {
        super();
        outer = audio;
        item = audioitem;
    }

    final Audio460695 outer;
    final AudioItem item;
}
