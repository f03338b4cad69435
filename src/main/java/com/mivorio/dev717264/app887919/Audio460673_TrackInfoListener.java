/*
 * Turns a track-info result for one item into the fields that Audio460673 shows in dialog 2, then
 * opens that dialog. Title and description come from the item, and artist, album and year come
 * from the result when it is non-null.
 */
package com.mivorio.dev717264.app887919;

final class Audio460673_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460673 audio;
    final AudioItem item;

    Audio460673_TrackInfoListener(Audio460673 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed and the old track info is cleared before the new fields are set. A
        // null trackInfo leaves artist, album and year as empty strings.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is blanked in both branches, so a value from an earlier item is never carried
        // over.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Runs after showingTrackInfo is true, immediately before showDialog(2).
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
