/*
 * Copies a finished track info lookup into the activity's m-prefixed fields. Title and info come
 * from the item; artist, album and source come from the result, or are empty strings when it is
 * null. License is always empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460714_AudioTrackInfoListener implements TrackInfoListener
{
	final Audio460714 audio;
	final AudioItem item;
	
	Audio460714_AudioTrackInfoListener(final Audio460714 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.removeNotification();
		audio.mTitle = item.title;
		if (trackInfo != null)
		{
			audio.mArtist = trackInfo.artist;
			audio.mAlbum = trackInfo.album;
			audio.mSource = trackInfo.source;
		}
		else
		{
			audio.mArtist = "";
			audio.mAlbum = "";
			audio.mSource = "";
		}
		audio.mLicense = "";
		audio.mInfo = item.info;
		audio.setArtwork();
		audio.infoVisible = true;
		audio.setPanelVisibility();
		audio.showDialog(2);
	}
}
