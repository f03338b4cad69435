package com.mivorio.dev717264.app887919;

final class Audio460586$17 implements TrackInfoListener {
	 final AudioItem itemFinal;
	    final Audio460586 outer;

    Audio460586$17(final Audio460586 imcAudioItem, final AudioItem audioItem)
    {
        super();
        outer = imcAudioItem;
    	 itemFinal = audioItem;
    }
	

	

    /**
     * Dialog 3 is removed and dialog 2 is shown. A null trackInfo blanks artist, album and year so
     * values from an earlier track do not remain. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio460586.clearTrackInfoDialog(outer);
        outer.trackTitle = itemFinal.title;

        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        // The Shoutcast field is always cleared for a track.
        outer.trackShoutcast = "";
        outer.trackDescription = itemFinal.description;

        Audio460586.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio460586.showTrackInfoPanel(outer);
        outer.showDialog(2);
    }
   
	
	
	
	
}
