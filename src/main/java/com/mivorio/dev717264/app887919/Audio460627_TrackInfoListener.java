/*
 * Receives metadata for one AudioItem and shows it in dialog 2 of the owning Audio460627: title
 * and description come from the item, artist, album and year from the metadata, and the shoutcast
 * field stays blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460627_TrackInfoListener
    implements TrackInfoTask.Listener
{

	final Audio460627 audio;
    final AudioItem item;

    Audio460627_TrackInfoListener(Audio460627 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        // Dialog 3 goes before any field changes, and resetTrackInfo runs before the new values
        // are written.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result clears artist, album and year so values from a previous track are not
        // shown.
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
        // Blank on both branches.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before updateTrackInfoViews, and the dialog is shown last.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
