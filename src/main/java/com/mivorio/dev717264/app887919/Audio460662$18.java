/*
 * Shows track details for one item using only its title and description, with artist, album, year
 * and shoutcast left blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460662$18 implements Runnable
{
    final Audio460662 outer;
    final AudioItem item;
    
    Audio460662$18(final Audio460662 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.disableButtonTimer();
        // Unlike the loaded-info path, refreshButton runs here before the fields change and before
        // showingTrackInfo is set to true.
        this.outer.refreshButton();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.enableButtonTimer();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
