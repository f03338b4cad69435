/*
 * Follows the same steps as the TrackInfoListener in Audio460808$17 when it gets a null result: it
 * closes dialog 3 and the progress indicator, takes title and description from the item, and
 * empties artist, album, year and shoutcast. Then it refreshes the views and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

// Shows the track info dialog without artist, album and year.
final class Audio460808$18 implements java.lang.Runnable {
    final Audio460808 audio;
    final AudioItem item;
    Audio460808$18(Audio460808 audio,
                   AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void run() {
        audio.removeDialog(
                3);
        audio.hideProgressIndicator();
        audio.showPlaybackScreenDelayed();
        audio.trackInfoTitle = item.c;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.d;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(
                2);
    }
}
