/*
 * Takes a TrackInfoTask result for one Audio460653 item and fills the screen's track-info fields.
 * Title and description come from the item and the rest from the result, then dialog 2 opens.
 */
package com.mivorio.dev717264.app887919;

final class Audio460653_TrackInfoCallback
    implements TrackInfoTask.Listener
{
 
    Audio460653_TrackInfoCallback(Audio460653 audio460653, AudioItem audioItem)
    {
        audio = audio460653;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        // Dialog 3 is removed before dialog 2 opens. A null trackinfo blanks artist, album and
        // year so values from an earlier track never show.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            // For example, a result with artist "A", album "B" and year "C" copies those three
            // values as they are.
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This is blank on both branches, because this callback never fills the Shoutcast field.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are refreshed before showDialog(2) so the dialog opens with these values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // This is called after the flag is set, right before showDialog(2).
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    private final Audio460653 audio;
    private final AudioItem item;
}
