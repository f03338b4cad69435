/*
 * Callback that turns a track info result into the contents of dialog 2 for one captured
 * Audio460683 item. It resets the activity's shared fields and copies artist, album and year from
 * the result when there is one. It always clears shoutcast and takes the title and description
 * from the item. It then refreshes the views before marking info as showing and opening the
 * dialog.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio460683_TrackInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460683 owner;
    final AudioItem item;

    Audio460683_TrackInfoListener(Audio460683 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        owner.removeDialog(3);
        // The reset runs before every write, so any field not assigned below keeps only what
        // resetTrackInfo leaves.
        owner.resetTrackInfo();
        // Title and description always come from the item, not from the returned info.
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // With no info the fields are cleared, so values from the previous track are not
            // shown.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is cleared on both paths, because the result never supplies it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set before showDialog so the dialog sees the flag.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
