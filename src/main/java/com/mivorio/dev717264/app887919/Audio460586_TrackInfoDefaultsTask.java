/*
 * Shows dialog 2 for an item whose metadata is unavailable, after dropping dialog 3 and resetting
 * the screen's track info.
 */
package com.mivorio.dev717264.app887919;

final class Audio460586_TrackInfoDefaultsTask implements Runnable {
	final Audio460586 outer;
    final  AudioItem itemFinal;

	 Audio460586_TrackInfoDefaultsTask(Audio460586 audio, AudioItem audioItem){
        super();
        outer  = audio;
        itemFinal = audioItem;
    }
    @Override

    public final void run() {
        // This shows only the item's title and description and blanks the other fields. Unlike the
        // listener, it prepares the dialog before updating the views.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = itemFinal.title;
        // Artist, album, year and Shoutcast are set to empty strings, never null.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = itemFinal.description;
        outer.updateTrackInfoViews();
        // showingTrackInfo becomes true only after updateTrackInfoViews, just before showDialog.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
    

}
