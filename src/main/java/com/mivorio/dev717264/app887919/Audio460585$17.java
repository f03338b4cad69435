/*
 * Metadata callback that fills the outer activity's track-info fields from the item and the
 * returned metadata, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev717264.app887919;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460585, AudioItem

final class Audio460585$17
    implements TrackMetadataListener
{

    final Audio460585 outer;
    final AudioItem item;

    Audio460585$17(Audio460585 audio460585, AudioItem audioitem)
    {
        outer = audio460585;
        item = audioitem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata)
    {
        outer.removeDialog(3);
        outer.setupTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier track are not shown.
        if (metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setupTrackInfoView();
        // The flag is set before showDialog(2) so it is already true when the dialog opens.
        outer.showingTrackInfo = true;
        outer.setupTrackInfoLink();
        outer.showDialog(2);
    }
}
