/*
 * Opens the track info dialog for one item using only its title and description, with artist,
 * album, year and Shoutcast left blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460721$18 implements Runnable {
final AudioItem item;
final Audio460721 this$0;

Audio460721$18(Audio460721 audio, AudioItem audioItem) {
	this$0 = audio;
	item = audioItem;
}

@Override
public final void run() {
	// 3: track info progress dialog, 2: track info dialog
	this$0.removeDialog(3);
	this$0.clearTrackInfo();
	// Here prepareTrackInfoDialog runs before the fields are set, whereas the info listener calls
	// it after bindTrackInfo.
	this$0.prepareTrackInfoDialog();
	this$0.trackInfoTitle = item.title;
	this$0.trackInfoArtist = "";
	this$0.trackInfoAlbum = "";
	this$0.trackInfoYear = "";
	this$0.trackInfoShoutcast = "";
	this$0.trackInfoDescription = item.description;
	this$0.bindTrackInfo();
	this$0.showingTrackInfo = true;
	this$0.showDialog(2);
}

}
