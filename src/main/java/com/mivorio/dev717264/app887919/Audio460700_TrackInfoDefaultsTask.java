/*
 * Runnable that shows Audio460700's dialog 2 from the item alone: the title and description come
 * from the item, and the artist, album, year and Shoutcast fields are blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460700_TrackInfoDefaultsTask implements Runnable {
final Audio460700 audio;
final AudioItem item;

Audio460700_TrackInfoDefaultsTask(Audio460700 a, AudioItem i) {
    audio = a;
    item = i;
}
@Override
public final void run() {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    // Called here before the fields are set, whereas the metadata callback calls it after
    // updateTrackInfoViews.
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Placed after every assignment, so any field it reads holds the values above.
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
}
}
