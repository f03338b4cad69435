/*
 * Fills the Audio460705 detail fields with only the item's title and URL, leaves the rest empty,
 * and then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460705$18 implements Runnable {
    final Audio460705 audio;
    final AudioItem item;

    Audio460705$18(Audio460705 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio460705.access$4900(audio);
        // Unlike Audio460705$17, access$5100 runs here before the detail fields are assigned.
        Audio460705.access$5100(audio);
        audio.detailTitle = item.title;
        audio.detailArtist = "";
        audio.detailAlbum = "";
        audio.detailYear = "";
        audio.detailComment = "";
        audio.detailUrl = item.url;
        Audio460705.access$4700(audio);
        audio.detailsLoaded = true;
        audio.showDialog(2);
    }
}
