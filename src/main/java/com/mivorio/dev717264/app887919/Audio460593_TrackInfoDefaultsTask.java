/*
 * Runnable bound to one Audio460593 and one AudioItem that shows dialog 2 from the item alone,
 * with no lookup result.
 */
package com.mivorio.dev717264.app887919;

final class Audio460593_TrackInfoDefaultsTask implements Runnable {

	private final Audio460593 owner;
	private final AudioItem item;

	Audio460593_TrackInfoDefaultsTask(Audio460593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
      // Fallback path: same steps as the track info callback, but only the title and description
      // are known.
      this.owner.removeDialog(3);
      this.owner.resetTrackInfo();

      // prepareTrackInfoDialog runs here before any track field below is assigned.
      owner.prepareTrackInfoDialog();
      Audio460593 target = this.owner;
      target.trackInfoTitle = this.item.title;
      // Cleared so values from a previous track are not shown.
      target.trackInfoArtist = "";
      target.trackInfoAlbum = "";
      target.trackInfoGenre = "";
      target.trackInfoComment = "";
      target.trackInfoDescription = this.item.description;
      
      this.owner.updateTrackInfoViews();
      // showingTrackInfo is set only after updateTrackInfoViews, just before the dialog is shown.
      this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
