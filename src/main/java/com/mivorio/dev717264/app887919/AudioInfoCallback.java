/*
 * Fills the track-info fields on audio once metadata arrives: artist, album and year come from the
 * metadata, or are blanked when it is null. Title and description always come from the item. It
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class AudioInfoCallback implements TrackInfoTask.Listener {
	    final Audio460715 audio;
	    final AudioItem item;

	    AudioInfoCallback(final Audio460715 audio, final AudioItem item) {
	        this.audio = audio;
	        this.item = item;
	    }
	    
        @Override
        public final void onTrackInfo(final TrackMetadata info) {
            audio.removeDialog(3);
            audio.trackInfoTitle = item.title;
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Shoutcast is always blanked, whatever the metadata holds.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
