/*
 * Turns the tags read for one bundled or remote track on the 460810 screen into dialog 2. The
 * title and description come from the item, and artist, album and year come from the tags.
 */
package com.mivorio.dev717264.app887919;

final class Audio460810_TrackInfoListener
    implements TrackInfoTask.Listener
{

    Audio460810_TrackInfoListener(Audio460810 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        // Dialog 3 is removed first. Dialog 2 is shown last, after every trackInfo field is set.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // With null info, the fields are blanked rather than left holding the previous track's
        // values.
        if (trackinfo != null)
        {
            // Tag values are copied as given. onPrepareDialog hides a section whose value is null
            // or empty.
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared on this path.
        owner.trackInfoShoutcast = "";
        // Comes from the playlist item, so the description shows even when the tags are null.
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio460810 owner;
    final AudioItem item;
}
