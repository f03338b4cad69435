/*
 * Runnable that shows the Audio460800 track-info dialog for an item when no metadata is available,
 * after closing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460800_TrackInfoDefaultsTask implements Runnable 
{
    final Audio460800 audio;
    final AudioItem item;

    Audio460800_TrackInfoDefaultsTask(Audio460800 audio_, AudioItem item_) 
	{
        audio = audio_;
        item = item_;
    }

    /**
     * Fallback path with no track info: every tag is blank and only the title comes from the
     * item.
     */
    @Override
    public final void run() 
	{
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Runs before the fields are set, whereas the listener calls it after them.
        audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoGenre = "";
        audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;

		audio.showDialog(2);
    }
}
