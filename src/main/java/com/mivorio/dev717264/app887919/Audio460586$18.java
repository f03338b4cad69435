package com.mivorio.dev717264.app887919;

final class Audio460586$18 implements Runnable {
	final Audio460586 outer;
    final  AudioItem itemFinal;

	 Audio460586$18(Audio460586 arg1, AudioItem audioItem){
        super();
        outer  = arg1;
        itemFinal = audioItem;
    }
    @Override

    public final void run() {
        // This shows only the item's title and description and blanks the other fields. Unlike the
        // listener, it shows the panel before updating the views.
        outer.removeDialog(3);
        Audio460586.clearTrackInfoDialog(outer);
        Audio460586.showTrackInfoPanel(outer);
        outer.trackTitle = itemFinal.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = itemFinal.description;
        Audio460586.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
    

}
