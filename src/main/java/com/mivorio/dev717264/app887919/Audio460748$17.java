/*
 * Handles the result of a track-info lookup for one AudioItem: it closes dialog 3, fills the
 * owning Audio460748's trackInfo fields from the result and the item, and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460748$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio460748 this$0;
    
    Audio460748$17(Audio460748 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Audio460748.access$4900(this$0);
        this$0.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of leaving the previous track's
        // values in place.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio460748.access$4700(this$0);
        // Every field is set before showDialog(2), so whatever the dialog reads from them belongs
        // to this track.
        this$0.showingTrackInfo = true;
        Audio460748.access$5100(this$0);
        this$0.showDialog(2);
    }
}
