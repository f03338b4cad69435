/*
 * Shows the info dialog with no track info: title and description come from the item and every
 * other info field is blank before dialog 3 is replaced by dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460764$18 implements Runnable {
    final Audio460764 audio;
    final AudioItem item;

    Audio460764$18(Audio460764 audio,AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio460764.access$4900(this.audio);
        Audio460764.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoGenre = "";
        this.audio.infoDescription = this.item.description;
        Audio460764.access$4700(this.audio);
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
