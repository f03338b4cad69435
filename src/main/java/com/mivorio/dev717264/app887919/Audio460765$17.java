/*
 * Handles track info for the captured AudioItem: it closes dialog 3, fills the owner's info fields
 * from the item and the returned TrackInfo, marks track info as loaded, and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460765$17 implements com.mivorio.dev717264.app887919.TrackInfoListener {

    final com.mivorio.dev717264.app887919.Audio460765 this$0; /* synthetic field */
    final AudioItem val$a; /* synthetic field */

    Audio460765$17(Audio460765 audio460765, com.mivorio.dev717264.app887919.AudioItem audioitem) {
        this.this$0 = audio460765;
        this.val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio460765.access$4900(this$0);
        this$0.infoTitle = this.val$a.title;
        // A null TrackInfo leaves artist, album and genre empty; the comment is always empty.
        if (trackinfo == null) {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        } else {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        }
        this$0.infoComment = "";
        this$0.infoFile = this.val$a.file;
        Audio460765.access$4700(this$0);
        this$0.trackInfoLoaded = true;
        Audio460765.access$5100(this$0);
        this$0.showDialog(2);
    }
}
