/*
 * Shows dialog 2 for an item without looked-up data. Title and description come from the item, and
 * artist, album, year and shoutcast are empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460805_ShowTrackInfoTask implements Runnable {

    final Audio460805 owner;
    final AudioItem item;

    Audio460805_ShowTrackInfoTask(Audio460805 audio460805, AudioItem ai)
    {
        owner = audio460805;
        item = ai;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Both resetTrackInfo and clearTrackInfoState run here before the fields are filled.
        // Audio460805_TrackInfoCallback calls clearTrackInfoState only after refreshing.
        Audio460805.resetTrackInfo(owner);
        Audio460805.clearTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio460805.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
