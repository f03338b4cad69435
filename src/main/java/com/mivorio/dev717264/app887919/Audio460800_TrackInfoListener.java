/*
 * Callback that fills the Audio460800 track-info fields from one item and its metadata, including
 * year, then opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460800_TrackInfoListener implements TrackInfoTask.Listener 
{
    final Audio460800 audio;
    final AudioItem item;

    Audio460800_TrackInfoListener(Audio460800 audio_, AudioItem item_) 
	{
        audio = audio_;
        item = item_;
    }

    /**
     * If trackInfo is null, artist, album and year are blanked. Genre is always blank. Dialog 3
     * is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) 
	{
		audio.removeDialog(3);
        audio.resetTrackInfo();

		// Only the title comes from the item; this screen sets no description or url field.
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) 
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;

		} 
		else 
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoGenre = "";
        audio.updateTrackInfoViews();

		// The flag is set and the views are updated before prepareTrackInfoDialog, which is the
		// reverse of the defaults task.
		audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();

		audio.showDialog(2);
    }
}
