/*
 * A track-info callback that removes dialog 3, fills the activity's info fields from the item and
 * the returned TrackInfo, marks the info dialog as shown and then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

	final class Audio460609$17 implements TrackInfoListener {
		final Audio460609 activity;
		final AudioItem item;
	
		Audio460609$17(Audio460609 activity, AudioItem audioItem) {
			this.activity = activity;
			this.item = audioItem;
		}
	
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.activity.removeDialog(3);
			Audio460609.access$4900(this.activity);
			this.activity.infoTitle = this.item.title;
			// A null TrackInfo is allowed and leaves artist, album and year as empty strings.
			if (trackInfo != null) {
				this.activity.infoArtist = trackInfo.artist;
				this.activity.infoAlbum = trackInfo.album;
				this.activity.infoYear = trackInfo.year;
			} else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoYear = "";
			}
			// The comment is always cleared, and title and location come from the item rather than
			// from trackInfo.
			this.activity.infoComment = "";
			this.activity.infoLocation = this.item.location;
			Audio460609.access$4700(this.activity);
			this.activity.infoDialogShown = true;
			Audio460609.access$5100(this.activity);
			this.activity.showDialog(2);
		}
	}
