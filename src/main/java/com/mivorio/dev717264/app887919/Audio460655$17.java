/*
 * Once track info arrives, removes dialog 3, fills the info fields of an Audio460655 for one
 * AudioItem and shows dialog 2. Name and description come from the item; artist, album and genre
 * come from trackInfo, or are blank when it is null.
 */
package com.mivorio.dev717264.app887919;

final class Audio460655$17 implements TrackInfoListener {
    final Audio460655 this$0;
    final AudioItem val$item;

    Audio460655$17(Audio460655 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio460655.access$4900(this$0);
        this$0.infoTrackName = val$item.name;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment field is cleared in both cases.
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audio460655.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio460655.access$5100(this$0);
        this$0.showDialog(2);
    }
}
