/*
 * Fills the Audio460797 track-info fields and then shows dialog 2 after removing dialog 3. Title
 * and description always come from the captured AudioItem. A null TrackInfo leaves artist, album
 * and year empty, and shoutcast is always cleared.
 */
package com.mivorio.dev717264.app887919;

final class Audio460797$17 implements TrackInfoListener {
	final Audio460797 this$0;
	final AudioItem val$a;

	Audio460797$17(Audio460797 audio460797, AudioItem ai) {
		this$0 = audio460797;
		val$a = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio460797.access$4900(this$0);
		this$0.trackInfoTitle = val$a.title;
		if  (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio460797.access$4700(this$0);
		this$0.showingTrackInfo = true;
		Audio460797.access$5100(this$0);
		this$0.showDialog(2);
	}

}
