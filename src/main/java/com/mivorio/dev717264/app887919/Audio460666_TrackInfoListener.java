/*
 * Per-item listener that fills Audio460666's track-info fields from a lookup result and then opens
 * dialog 2. It uses trackInfoComment and trackInfoUrl where the other screens use shoutcast and
 * description.
 */
package com.mivorio.dev717264.app887919;

final class Audio460666_TrackInfoListener implements TrackInfoTask.Listener
{
	final Audio460666 activity;
	final AudioItem audioItem;

	Audio460666_TrackInfoListener(Audio460666 parentObject, AudioItem audioItem)
	{
		activity = parentObject;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		// Only a null result takes the else branch; a non-null result is copied field by field,
		// whatever it holds.
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			// Fields are cleared rather than left as they were, so values from an earlier track
			// are not shown.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The comment is always cleared. Title and uri come from the audio item, not from
		// trackInfo.
		activity.trackInfoComment = "";
		activity.trackInfoUrl = audioItem.uri;
		activity.updateTrackInfoViews();
		// showingTrackInfo is set and prepareTrackInfoDialog runs only after updateTrackInfoViews,
		// the reverse of the defaults task's order.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
