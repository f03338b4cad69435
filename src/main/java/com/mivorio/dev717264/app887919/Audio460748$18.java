/*
 * Shows the track-info dialog for one AudioItem without lookup details: it closes dialog 3, takes
 * title and description from the item, blanks the other trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460748$18 implements Runnable {
    final AudioItem item;
    final Audio460748 this$0;
    
    Audio460748$18(Audio460748 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio460748.access$4900(this$0);
        Audio460748.access$5100(this$0);
        this$0.trackInfoTitle = item.title;
        // No lookup result is used on this path, unlike Audio460748$17, so artist, album, year and
        // shoutcast are always empty.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio460748.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
