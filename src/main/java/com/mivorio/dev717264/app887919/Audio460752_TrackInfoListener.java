/*
 * Fills the activity's track-info fields from a lookup result for one item, then shows dialog 2.
 * Title and description come from the item, while artist, album and year come from the metadata.
 */
package com.mivorio.dev717264.app887919;

final class Audio460752_TrackInfoListener
    implements TrackInfoTask.Listener
{

    Audio460752_TrackInfoListener(Audio460752 audio460752, AudioItem audioitem)
    {
        audio = audio460752;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank instead of failing. The fields are set
        // before updateTrackInfoViews so the views show them.
        if (trackinfo != null)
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
        // The shoutcast field is blank for every result, null or not.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // The dialog is prepared after the views are updated, which is the reverse of the defaults
        // task.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio460752 audio;
    final AudioItem item;
}
