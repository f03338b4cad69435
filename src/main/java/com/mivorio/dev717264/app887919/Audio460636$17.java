package com.mivorio.dev717264.app887919;

final class Audio460636$17 implements TrackInfoListener {
	final Audio460636 activity;
	final AudioItem val$a;
	
	Audio460636$17(final Audio460636 activity, final AudioItem item) {
		this.activity = activity;
		val$a = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		activity.onTrackInfoRequestFinished();
		activity.mTrackInfoTitle = val$a.title;
		if (ti != null)
		{
			activity.mTrackInfoArtist = ti.artist;
			activity.mTrackInfoAlbum = ti.album;
			activity.mTrackInfoYear = ti.year;
		}
		else
		{
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = val$a.description;
		activity.updateTrackInfo();
		activity.mShowingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
