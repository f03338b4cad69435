/*
 * When the track info arrives, it closes dialog 3 and the progress indicator, fills the activity's
 * track info fields and then shows dialog 2. Title and description come from the item; artist,
 * album and year come from trackInfo, or become empty strings when it is null, and the shoutcast
 * field is always cleared. updateTrackInfoViews runs only after every field is set.
 */
package com.mivorio.dev717264.app887919;

// TrackInfoListener - used to cause the track info dialog to pop up
// once all of the information has been retrieved.
final class Audio460808$17 implements TrackInfoListener {
    final Audio460808 audio;
    final AudioItem item;
    Audio460808$17(final Audio460808 audio,
                   final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(
            TrackInfo trackInfo) {
        audio.removeDialog(
                3);
        audio.hideProgressIndicator();
        audio.trackInfoTitle = item.c;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.c;
            audio.trackInfoAlbum = trackInfo.d;
            audio.trackInfoYear = trackInfo.e;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.d;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showPlaybackScreenDelayed();
        audio.showDialog(
                2);
    }
}
