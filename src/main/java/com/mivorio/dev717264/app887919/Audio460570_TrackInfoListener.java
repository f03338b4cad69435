/*
 * Turns fetched TrackMetadata, which may be null, into dialog 2 by writing the activity's track
 * info fields directly. It drops the trackInfoTask and trackInfoItem references and takes title
 * and description from the item and artist, album and year from the metadata. It then blanks
 * shoutcast and sets the scroll position back to 0.
 */
package com.mivorio.dev717264.app887919;

final class Audio460570_TrackInfoListener implements TrackInfoTask.Listener {

    final Audio460570 audio;
    final AudioItem item;

    Audio460570_TrackInfoListener(Audio460570 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        // Cleared for null metadata too, before any field is written.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;

        audio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
