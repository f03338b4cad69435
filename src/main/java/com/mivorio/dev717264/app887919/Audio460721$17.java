/*
 * When track info arrives for one item, closes the progress dialog, fills Audio460721's track info
 * fields and opens the track info dialog.
 */
package com.mivorio.dev717264.app887919;

final class Audio460721$17 implements TrackInfoListener {
final Audio460721 this$0;
final AudioItem val$item;

Audio460721$17(Audio460721 audio, AudioItem item) {
	this$0 = audio;
	val$item = item;
}

@Override
public final void onTrackInfoLoaded(TrackInfo info) {
	// 3: track info progress dialog, 2: track info dialog
	this$0.removeDialog(3);
	this$0.clearTrackInfo();
	this$0.trackInfoTitle = val$item.title;
	// A null info still opens the dialog with artist, album and year blank. The title and
	// description always come from the item, and the Shoutcast field is always cleared.
	if (info != null) {
		this$0.trackInfoArtist = info.artist;
		this$0.trackInfoAlbum = info.album;
		this$0.trackInfoYear = info.year;
	}
	else {
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
	}
	this$0.trackInfoShoutcast = "";
	this$0.trackInfoDescription = val$item.description;
	this$0.bindTrackInfo();
	this$0.showingTrackInfo = true;
	this$0.prepareTrackInfoDialog();
	this$0.showDialog(2);
}

}
