/*
 * Runnable bound to one Audio460661 and one item that shows dialog 2 filled only from the item:
 * its title and description, with artist, album, year and shoutcast empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460661_ShowTrackInfoRunnable
implements Runnable {
    final AudioItem item;
    final Audio460661 audio;

    Audio460661_ShowTrackInfoRunnable(Audio460661 audio460661, AudioItem audioItem) {
        audio = audio460661;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the info callback without track info. Every field is reset so nothing from an
        // earlier track is left behind.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Unlike Audio460661_TrackInfoCallback, prepareTrackInfoDialog runs here before the fields
        // are filled, not after updateTrackInfoViews.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The flag is set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
