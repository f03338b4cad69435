package com.mivorio.dev717264.app887919;

final class Audio460593$17 implements TrackInfoListener {

	private final Audio460593 owner;
	private final AudioItem item;

	Audio460593$17(Audio460593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown with the collected info.
        owner.removeDialog(3);

        Audio460593.access$4900(owner);

        owner.infoTitle = this.item.title;
		// Null track info clears artist, album and genre, so values from a previous track do not
		// remain.
		if (ti != null) {
            owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
            owner.infoGenre = ti.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = this.item.description;
		Audio460593.access$4700(owner);
		// Set only after every info field is filled.
		owner.infoAvailable = true;
		Audio460593.access$5100(owner);
		owner.showDialog(2);
	}
}
