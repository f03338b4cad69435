/*
 * When track metadata arrives, fills the activity's track-info fields for one AudioItem and shows
 * the track-info dialog. Title and description always come from the AudioItem; artist, album and
 * year come from trackInfo, or are empty when it is null.
 */
package com.mivorio.dev717264.app887919;

final class Audio460575$17 implements TrackInfoListener {

    final Audio460575 activity;
    final AudioItem audioItem;

    Audio460575$17(Audio460575 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onMetadataLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoFields();
        activity.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This callback has no shoutcast value, so the field is always cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // The views are refreshed and the panel prepared before showDialog, so the dialog opens
        // already filled.
        activity.prepareTrackInfoPanel();
        activity.showDialog(2);
    }
}
