/*
 * Runnable that shows track info for one AudioItem with only its title and description, blanking
 * artist, album, year and Shoutcast text, then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460775$18 implements Runnable {
    final Audio460775 audio;
    final AudioItem item;

    Audio460775$18(Audio460775 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.showUnavailableTrackInfoOptions();
        // Here media session metadata is synchronised before the track-info fields change, the
        // reverse of the order in Audio460775$17.
        audio.synchroniseMediaSessionMetadata();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.fillInTrackInfoLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
