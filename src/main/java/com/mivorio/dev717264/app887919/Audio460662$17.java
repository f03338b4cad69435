/*
 * Fills the outer object's track info fields when track info arrives for one item, then shows
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460662$17 implements TrackInfoListener
{
    final Audio460662 outer;
    final AudioItem item;
    
    Audio460662$17(final Audio460662 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // The button timer is disabled before the fields change and enabled again only after they
        // are all set.
        this.outer.disableButtonTimer();
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year rather than failing; title and
        // description always come from the item, and the shoutcast field is always cleared.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.enableButtonTimer();
        this.outer.showingTrackInfo = true;
        this.outer.refreshButton();
        this.outer.showDialog(2);
    }
}
