package com.mivorio.dev717264.app887919;

final class Audio460640$17 implements TrackInfoListener {

	Audio460640$17(Audio460640 arg1, AudioItem item0) {
		outer = arg1;
		item = item0;
	}

	/**
	 * Dialog 3 is removed first. The fields are filled before dialog 2 is shown, and cleared when
	 * trackInfo is null so values from an earlier track never appear.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio460640.access$4900(outer);
		
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoDescription = trackInfo.description;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoDescription = "";
		}
		outer.infoNotes = "";
		outer.infoUrl = item.url;
		
		Audio460640.access$4700(outer);
		
		outer.infoUpdated = true;
		Audio460640.access$5100(outer);
		outer.showDialog(2);
	}

	final Audio460640  outer;
	final AudioItem    item;

} /* class Audio460640.17 */
