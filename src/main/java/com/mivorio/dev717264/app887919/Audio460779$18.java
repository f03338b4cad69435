/*
 * Shows the track-info dialog without any looked-up data. Only the title and description come from
 * the item, and every other field is empty. Unlike the listener path, prepareTrackInfoDialog runs
 * here before the fields are filled.
 */
package com.mivorio.dev717264.app887919;

final class Audio460779$18 implements Runnable {
    final Audio460779 audio;
    final AudioItem item;

    Audio460779$18(final Audio460779 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void run() {
		this.audio.removeDialog(3);
  	Audio460779.resetTrackInfoFields(this.audio);
  	Audio460779.prepareTrackInfoDialog(this.audio);
  	this.audio.trackInfoTitle = this.item.title;
  	this.audio.trackInfoArtist = "";
  	this.audio.trackInfoAlbum = "";
  	this.audio.trackInfoYear = "";
  	this.audio.trackInfoShoutcast = "";
  	this.audio.trackInfoDescription = this.item.description;
  	Audio460779.refreshTrackInfoView(this.audio);
  	this.audio.showingTrackInfo = true;
  	this.audio.showDialog(2);
	}
}
