/*
 * Shows dialog 2 for one item with only its title and location set, after removing dialog 3 and
 * clearing earlier info.
 */
package com.mivorio.dev717264.app887919;

final class Audio460587$18 implements Runnable
{
	final Audio460587 outer;
	final AudioItem item;

	Audio460587$18(Audio460587 paramAudio460587, AudioItem paramAudioItem)
	{
		this.outer = paramAudio460587;
		this.item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		// Unlike the TrackInfo listener, this prepares the dialog before the fields are filled in.
		this.outer.prepareTrackInfoDialog();
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;
		this.outer.updateTrackInfoText();
		this.outer.hasTrackInfo = true;
		this.outer.showDialog(2);
	}
}
