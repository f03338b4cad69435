/*
 * Fills the track-info fields of the held Audio460779 when the info arrives, then refreshes the
 * view and shows a dialog. Dialog 3 is removed first, and dialog 2 is shown last, after the fields
 * are set and showingTrackInfo is raised.
 */
package com.mivorio.dev717264.app887919;

final class Audio460779$17 implements TrackInfoListener {
    final Audio460779 audio;
    final AudioItem item;

    Audio460779$17(final Audio460779 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
	  	Audio460779.resetTrackInfoFields(this.audio);
	  	this.audio.trackInfoTitle = this.item.title;
	  	// A null result leaves the artist, album and year as empty strings rather than null. The
	  	// title and description always come from the item.
	  	if(trackInfo != null) {
	  		this.audio.trackInfoArtist = trackInfo.artist;
	  		this.audio.trackInfoAlbum = trackInfo.album;
	  		this.audio.trackInfoYear = trackInfo.year;
	  	} else {
	  		this.audio.trackInfoArtist = "";
	  		this.audio.trackInfoAlbum = "";
	  		this.audio.trackInfoYear = "";
	  	}
	  	this.audio.trackInfoShoutcast = "";
	  	this.audio.trackInfoDescription = this.item.description;
	  	Audio460779.refreshTrackInfoView(this.audio);
	  	this.audio.showingTrackInfo = true;
	  	Audio460779.prepareTrackInfoDialog(this.audio);
	  	this.audio.showDialog(2);
	}
}
