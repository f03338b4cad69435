/*
 * Listener bound to one Audio460593 and one AudioItem that maps a track-info result onto the
 * activity's fields and shows dialog 2. Title and description come from the item, artist, album
 * and genre come from the metadata, and the comment is always blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460593_TrackInfoListener implements TrackInfoTask.Listener {

	private final Audio460593 owner;
	private final AudioItem item;

	Audio460593_TrackInfoListener(Audio460593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata ti) {
        // Dialog 3 is removed before dialog 2 is shown with the collected info.
        owner.removeDialog(3);

        // Reset comes before any assignment, so fields this listener never sets start from the
        // reset state.
        owner.resetTrackInfo();

        owner.trackInfoTitle = this.item.title;
		// Null track info clears artist, album and genre, so values from a previous track do not
		// remain.
		if (ti != null) {
            owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
            owner.trackInfoGenre = ti.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoViews();
		// Set only after every info field is filled.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
