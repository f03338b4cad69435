/*
 * Removes dialog 3, then shows dialog 2 with only the item's name and description, blanking
 * artist, album, genre and comment. This matches what Audio460655$17 does for a null trackInfo,
 * except that access$5100 runs before the fields are set.
 */
package com.mivorio.dev717264.app887919;

final class Audio460655$18 implements Runnable {
    final Audio460655 this$0;
    final AudioItem val$item;

    Audio460655$18(Audio460655 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio460655.access$4900(this$0);
        Audio460655.access$5100(this$0);
        this$0.infoTrackName = val$item.name;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audio460655.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
