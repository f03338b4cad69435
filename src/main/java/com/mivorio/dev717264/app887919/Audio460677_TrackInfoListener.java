/*
 * Copies a track-info result for one item into Audio460677's shared trackInfo fields and opens
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * result when it is non-null.
 */
package com.mivorio.dev717264.app887919;

final class Audio460677_TrackInfoListener implements TrackInfoTask.Listener
{

    final Audio460677 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        // Fills the track info fields before showDialog(2), since that dialog reads them.
        audio.removeDialog(3);
        // Clears previous state right after dialog 3 is removed, before any field is assigned.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so that values from a previous
        // item are not shown.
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
        // Cleared in both branches.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // prepareTrackInfoDialog runs once showingTrackInfo is true, immediately before
        // showDialog(2).
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    Audio460677_TrackInfoListener(Audio460677 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }
}
