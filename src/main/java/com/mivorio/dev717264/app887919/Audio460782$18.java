package com.mivorio.dev717264.app887919;

final class Audio460782$18 implements Runnable {
    final Audio460782 outer;

    final AudioItem item;

    Audio460782$18(final Audio460782 activity, final AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with every other info field blank, following
        // the same dialog 3 to dialog 2 sequence.
        this.outer.removeDialog ( 3 );
        Audio460782.access$4900 ( this.outer );
        Audio460782.access$5100 ( this.outer );
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoGenre = "";
        this.outer.infoDescription = this.item.description;
        Audio460782.access$4700 ( this.outer );
        this.outer.showingTrackInfo = true;
        this.outer.showDialog ( 2 );
    }
}
