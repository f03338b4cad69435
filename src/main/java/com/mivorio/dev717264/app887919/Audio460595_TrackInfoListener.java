/*
 * Listener bound to one Audio460595 and one AudioItem. On a result it overwrites every track field
 * it handles. It takes title and description from the item, and artist, album and year from the
 * metadata when that is not null.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the track fields from the item and the returned info, then shows dialog 2.
 */
final class Audio460595_TrackInfoListener
    implements TrackInfoTask.Listener
{

    Audio460595_TrackInfoListener(Audio460595 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Reset runs before any field is assigned, so fields not set here start from the reset
        // state.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Null info still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Views are refreshed before showingTrackInfo is set and before prepareTrackInfoDialog;
        // the defaults task does the reverse and prepares the dialog first.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio460595 audio;
    final AudioItem item;
}
