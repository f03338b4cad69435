/*
 * Turns a finished lookup into Audio460700's track-info dialog: the captured item supplies the
 * title and description, the metadata supplies the artist, album and year, and dialog 2 opens
 * after the views are refreshed.
 */
package com.mivorio.dev717264.app887919;

final class Audio460700_TrackInfoListener implements TrackInfoTask.Listener {
final Audio460700 audio;
final AudioItem item;

Audio460700_TrackInfoListener(Audio460700 a, AudioItem i) {
    audio = a;
    item = i;
}
@Override
public final void onTrackInfo(TrackMetadata trackInfo) {
    audio.removeDialog(3);
    // Fields are cleared first and then refilled. When trackInfo is null, artist, album and year
    // become empty strings. The shoutcast field is always cleared.
    audio.resetTrackInfo();
    audio.trackInfoTitle = item.title;
    if (null != trackInfo) {
        audio.trackInfoArtist = trackInfo.artist;
        audio.trackInfoAlbum = trackInfo.album;
        audio.trackInfoYear = trackInfo.year;
    } else {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    // Comes after updateTrackInfoViews and the flag, the opposite order to the defaults task.
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
}
}
