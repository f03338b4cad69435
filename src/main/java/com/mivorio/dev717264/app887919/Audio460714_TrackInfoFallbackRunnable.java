/*
 * Shows dialog 2 from the item alone, with artist, album, source and license left blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460714_TrackInfoFallbackRunnable implements Runnable
{
	final Audio460714 audio;
	final AudioItem item;
	
	Audio460714_TrackInfoFallbackRunnable(final Audio460714 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.removeNotification();
		// setPanelVisibility runs here before infoVisible is set to true, the reverse of the order
		// in Audio460714_AudioTrackInfoListener.
		audio.setPanelVisibility();
		audio.mTitle = item.title;
		audio.mArtist = "";
		audio.mAlbum = "";
		audio.mSource = "";
		audio.mLicense = "";
		audio.mInfo = item.info;
		audio.setArtwork();
		audio.infoVisible = true;
		audio.showDialog(2);
	}
}
