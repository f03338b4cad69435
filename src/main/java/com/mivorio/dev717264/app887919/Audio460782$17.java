package com.mivorio.dev717264.app887919;

final class Audio460782$17 implements TrackInfoListener {
    final Audio460782 outer;

    final AudioItem item;

    Audio460782$17(final Audio460782 activity, final AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo ( final TrackInfo info ) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.outer.removeDialog ( 3 );
        Audio460782.access$4900 ( this.outer );
        this.outer.infoTitle = this.item.title;
        // With no info, artist, album and year become empty strings rather than null. Title and
        // description always come from the item, and genre is always cleared.
        if ( info == null ) {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        } else {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoYear = info.year;
        }

        this.outer.infoGenre = "";
        this.outer.infoDescription = this.item.description;
        Audio460782.access$4700 ( this.outer );
        this.outer.showingTrackInfo = true;
        Audio460782.access$5100 ( this.outer );
        this.outer.showDialog ( 2 );
    }
}
