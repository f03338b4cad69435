/*
 * Runnable bound to one Audio460669 item that swaps dialog 3 for dialog 2 and fills the track-info
 * fields from the item only.
 */
package com.mivorio.dev717264.app887919;

/**
 * Same display as Audio460669_TrackInfoListener with no track info: artist, album and year stay blank.
 */
final class Audio460669_TrackInfoDefaultsTask implements Runnable {
 final Audio460669 owner;
 final AudioItem item;

 Audio460669_TrackInfoDefaultsTask(Audio460669 audio, AudioItem audioItem) {	      
  super();	      
  owner = audio;
  item = audioItem;}

@Override
public void run() {    
owner.removeDialog(3);
owner.resetTrackInfo();
// prepareTrackInfoDialog runs here before any field is set, while the listener calls it after
// updateTrackInfoViews.
owner.prepareTrackInfoDialog();
owner.trackInfoTitle =  item.title;
owner.trackInfoArtist =  "";
owner.trackInfoAlbum =  "";
owner.trackInfoYear =  "";
owner.trackInfoShoutcast =  "";
owner.trackInfoDescription =  item.description;
owner.updateTrackInfoViews();
owner.showingTrackInfo =  true;
owner.showDialog(2);
}
}
