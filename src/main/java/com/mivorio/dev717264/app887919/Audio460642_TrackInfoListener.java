/*
 * Turns a TrackMetadata result into the activity's track-info fields for one AudioItem and opens
 * dialog 2. This screen copies artist, album and genre from the result, not year. Title and
 * description always come from the item. State is reset after dialog 3 is removed and before any
 * field is written, and the dialog is prepared last, just before showDialog.
 */
package com.mivorio.dev717264.app887919;

final class Audio460642_TrackInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460642 activity;
    final AudioItem item;

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackMetadata result)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result blanks the fields, so values from an earlier track are not shown.
        if(result != null)
        {
            // Values are copied from the result as they are, with no substitution of empty strings
            // for null fields.
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoGenre = result.genre;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        // The comment is always blanked, whether or not a result arrived.
        activity.trackInfoComment = "";
        // The description always comes from the item, whatever the result holds.
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // The flag is already set and the views are updated before the dialog is prepared and
        // shown.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio460642_TrackInfoListener(Audio460642 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
