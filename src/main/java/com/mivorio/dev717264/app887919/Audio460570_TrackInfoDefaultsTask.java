/*
 * Clears trackInfoTask and trackInfoItem and fills the track info fields from the item, with
 * artist, album, year and shoutcast blank. It then resets trackInfoScrollY to 0 and shows dialog
 * 2. Every field is assigned directly, with no reset or view refresh call.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fallback when no track info is available: only the item's title and description are shown.
 */
final class Audio460570_TrackInfoDefaultsTask implements Runnable {

    final Audio460570 audio;
    final AudioItem item;

    Audio460570_TrackInfoDefaultsTask(Audio460570 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
