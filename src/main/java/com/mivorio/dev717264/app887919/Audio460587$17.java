/*
 * Handles track info for one item: it removes dialog 3, clears earlier info, fills the fields from
 * the item and the TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460587$17 implements TrackInfoListener
{
	final Audio460587 outer;
	final AudioItem item;

	Audio460587$17(Audio460587 paramAudio460587, AudioItem paramAudioItem)
	{
		this.outer = paramAudio460587;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.infoTitle = this.item.title;
		// A null TrackInfo sets artist, album and year to empty strings; the comment is left empty
		// in both cases.
		if (paramTrackInfo != null)
		{
			this.outer.infoArtist = paramTrackInfo.artist;
			this.outer.infoAlbum = paramTrackInfo.album;
			this.outer.infoYear = paramTrackInfo.year;
		}
		else
		{
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;
		this.outer.updateTrackInfoText();
		this.outer.hasTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
