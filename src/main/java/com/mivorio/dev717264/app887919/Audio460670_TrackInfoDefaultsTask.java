/*
 * Runnable tied to one Audio460670 item that replaces dialog 3 with dialog 2 showing item-only
 * details.
 */
package com.mivorio.dev717264.app887919;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460670, AudioItem

final class Audio460670_TrackInfoDefaultsTask
    implements Runnable
{

    final Audio460670 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // This is the fallback when no track info is available. Artist, album, year and shoutcast
        // are cleared and only the item's own title and description are shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Prepared before the fields are filled, the opposite of Audio460670_TrackInfoListener,
        // which prepares after updateTrackInfoViews.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set just before showDialog(2) and after the views are updated, as in the listener.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio460670_TrackInfoDefaultsTask(Audio460670 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
