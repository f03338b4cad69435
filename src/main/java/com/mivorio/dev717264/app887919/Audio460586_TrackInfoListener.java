/*
 * Turns fetched metadata for one item into the screen's track info fields, then refreshes the
 * views, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460586_TrackInfoListener implements TrackInfoTask.Listener {
	 final AudioItem itemFinal;
	    final Audio460586 outer;

    Audio460586_TrackInfoListener(final Audio460586 imcAudioItem, final AudioItem audioItem)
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
    public final void onTrackInfo(TrackMetadata trackInfo) {
        outer.removeDialog(3);
        // resetTrackInfo runs before any assignment, so each field set below overrides its result.
        outer.resetTrackInfo();
        outer.trackInfoTitle = itemFinal.title;

        if (trackInfo != null) {
            // A non-null trackInfo is copied as is, so a null artist, album or year inside it
            // stays null.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared for a track.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = itemFinal.description;

        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the views and the flag are set, the reverse of the
        // defaults task.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
   
	
	
	
	
}
