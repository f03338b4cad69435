/*
 * Takes the result of a track info lookup for one item and copies it into the activity's trackInfo
 * fields. It then refreshes them, marks them as showing, calls clearTrackInfoState and shows
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460805_TrackInfoCallback implements TrackInfoListener {

    final Audio460805 owner;
    final AudioItem item;

    Audio460805_TrackInfoCallback(Audio460805 audio460805, AudioItem ai)
    {
        owner = audio460805;
        item = ai;
    }

    @Override
    public final void onInfo(TrackInfo trackCriteria)
    {
        owner.removeDialog(3);
        Audio460805.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // When the result is null, artist, album and year are set to empty strings. Shoutcast is
        // empty either way, and title and description always come from the item.
        if(trackCriteria != null)
        {
            owner.trackInfoArtist = trackCriteria.artist;
            owner.trackInfoAlbum = trackCriteria.album;
            owner.trackInfoYear = trackCriteria.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio460805.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio460805.clearTrackInfoState(owner);
        owner.showDialog(2);
    }

}
