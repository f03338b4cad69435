/*
 * Per-item listener that turns a track info result into dialog 2 on Audio460670. It closes dialog
 * 3, resets the fields and fills them from the item and the result. It then refreshes the views,
 * flags and prepares the dialog, and finally shows it.
 */
package com.mivorio.dev717264.app887919;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460670, AudioItem

final class Audio460670_TrackInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460670 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The title always comes from the item, not the result, so a null result still names the
        // track.
        owner.trackInfoTitle = item.title;
        // A null trackinfo sets empty strings, so the previous track's artist, album and year are
        // never shown.
        if(trackinfo != null)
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
        // The shoutcast field is always cleared, because this item's details come from trackinfo
        // and the item itself.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is set before prepareTrackInfoDialog, so it is already true while the dialog is
        // prepared.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        // The dialog is shown only after every track field has been set.
        owner.showDialog(2);
    }

    Audio460670_TrackInfoListener(Audio460670 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
