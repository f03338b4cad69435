/*
 * Runnable fallback that opens dialog 2 for an item using only its title and description, clearing
 * the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev717264.app887919;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460585, AudioItem

final class Audio460585$18
    implements Runnable
{

    final Audio460585 outer;
    final AudioItem item;

    Audio460585$18(Audio460585 audio460585, AudioItem audioitem)
    {
        outer = audio460585;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.setupTrackInfo();
        // The link is set up here before the fields are filled, while the metadata callback does
        // it after.
        outer.setupTrackInfoLink();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setupTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
