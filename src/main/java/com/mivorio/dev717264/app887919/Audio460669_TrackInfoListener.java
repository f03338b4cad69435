/*
 * Listener for one Audio460669 item. It closes dialog 3, copies artist, album and year from the
 * result when albumArt is non-null, and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460669_TrackInfoListener implements TrackInfoTask.Listener {
 final Audio460669 owner;
 final AudioItem item;

 Audio460669_TrackInfoListener(Audio460669 audio, AudioItem audioItem) {	      
  super();	      
  owner = audio;
  item = audioItem;}

@Override
public void onTrackInfo(TrackMetadata albumArt) {    
owner.removeDialog(3);
owner.resetTrackInfo();
owner.trackInfoTitle =  item.title;
if(albumArt != null)    {
	owner.trackInfoArtist =  albumArt.artist;
	owner.trackInfoAlbum =  albumArt.album;
	owner.trackInfoYear =  albumArt.year;
	}
else    {
	// Blanked so values from an earlier track do not remain.
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	}owner.trackInfoShoutcast =  "";
owner.trackInfoDescription =  item.description;
owner.updateTrackInfoViews();
owner.showingTrackInfo =  true;
owner.prepareTrackInfoDialog();
owner.showDialog(2);
}
}
