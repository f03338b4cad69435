/*
 * Shows the track-info dialog using only the AudioItem's title and description. Artist, album,
 * year and shoutcast are left empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460575$18 implements Runnable {

    final Audio460575 activity;
    final AudioItem audioItem;

    Audio460575$18(Audio460575 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoFields();
        // Unlike the metadata callback, the panel is prepared here before the fields are assigned;
        // only refreshTrackInfoViews runs after them.
        activity.prepareTrackInfoPanel();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
