/*
 * Runnable that fills the owner's info fields with only the captured item's title and file,
 * leaving artist, album, genre and comment empty. It then marks track info as loaded and opens
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460765$18 implements Runnable {

    final com.mivorio.dev717264.app887919.Audio460765 this$0; /* synthetic field */
    final com.mivorio.dev717264.app887919.AudioItem val$a; /* synthetic field */

    Audio460765$18(com.mivorio.dev717264.app887919.Audio460765 audio460765, com.mivorio.dev717264.app887919.AudioItem audioitem) {
        this.this$0 = audio460765;
        this.val$a = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        com.mivorio.dev717264.app887919.Audio460765.access$4900(this$0);
        // Here access$5100 runs before the fields are set, while the TrackInfo listener calls it
        // after setting trackInfoLoaded.
        com.mivorio.dev717264.app887919.Audio460765.access$5100(this$0);
        this$0.infoTitle = this.val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoFile = this.val$a.file;
        com.mivorio.dev717264.app887919.Audio460765.access$4700(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
