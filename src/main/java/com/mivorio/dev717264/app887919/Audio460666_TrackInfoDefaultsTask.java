/*
 * Runnable that shows dialog 2 for one Audio460666 item without looked-up details. This screen's
 * fields differ from the others: trackInfoComment and trackInfoUrl are set, and
 * trackInfoDescription is not touched.
 */
package com.mivorio.dev717264.app887919;

final class Audio460666_TrackInfoDefaultsTask implements Runnable
{
	final Audio460666 activity;
	final AudioItem audioItem;

	Audio460666_TrackInfoDefaultsTask(Audio460666 parentObject, AudioItem audioItem)
	{
        activity = parentObject;
        this.audioItem = audioItem;
    }

	@Override
	public final void run()
	{
        // Same result as a null trackInfo, except that prepareTrackInfoDialog runs before the track
        // fields are set.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = audioItem.title;
        // No metadata is available here, so every field except title and uri is emptied.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoComment = "";
        // The url field gets the item's uri, the same value the stream listener stores in
        // lastBadHtml on failure.
        activity.trackInfoUrl = audioItem.uri;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
