/*
 * Success path of the track-info lookup for one item. The activity's fields are reset and
 * refilled, with artist, album and year taken from the metadata, and then the views are refreshed
 * and dialog 2 is shown.
 */
package com.mivorio.dev717264.app887919;

final class Audio460754_TrackInfoListener implements TrackInfoTask.Listener {

    final Audio460754 audio;

    final AudioItem item;

    Audio460754_TrackInfoListener(Audio460754 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dismisses dialog 3 before showing dialog 2 filled from the received track info.
     */
    @Override
    public final void onTrackInfo(TrackMetadata ti) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Title and description always come from the item, not from the track info.
        audio.trackInfoTitle = item.title;
        // Without track info, artist, album and year are set to empty so values from an earlier
        // track are not shown.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is blank for every result, and the description always comes from the
        // item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Prepared only after the views are updated and showingTrackInfo is set.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
