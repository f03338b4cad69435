package com.mivorio.dev717264.app887919;

final class Audio460669_17 implements AlbumInfoListener {
 final Audio460669 owner;
 final AudioItem item;

 Audio460669_17(Audio460669 audio, AudioItem audioItem) {	      
  super();	      
  owner = audio;
  item = audioItem;}

@Override
public void onAlbumInfo(AlbumInfo albumArt) {    
owner.removeDialog(3);
owner.disposeAlbumBitmap();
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
owner.showNextTrackInfoButton();
owner.showingTrackInfo =  true;
owner.configureCloseTrackInfoButton();
owner.showDialog(2);
}
}
