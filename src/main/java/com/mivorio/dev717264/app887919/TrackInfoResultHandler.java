/*
 * Track-info callback that ends the lookup and shows the result: it clears the pending task, fills
 * the activity's track-info fields from the metadata and the item, resets the scroll position,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoResultHandler implements TrackInfoTask.Listener {
    final Audio460753 activity;
    final AudioItem item;

    TrackInfoResultHandler(Audio460753 audio460753, AudioItem audioItem) {
        activity = audio460753;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings, so the dialog shows
        // only the item's title and description.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
