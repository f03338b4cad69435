/*
 * Applies one item's TrackInfoTask result to Audio460619. It clears the pending task and item,
 * fills the track-info fields from the result and the item, resets the scroll offset and then
 * opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460619_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460619 audio;
    final AudioItem item;

    Audio460619_TrackInfoListener(Audio460619 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // The finished task and its item are cleared directly, because this screen does not call
        // resetTrackInfo.
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // A null result gives empty strings, so the info fields are never null.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, whatever the track info holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset returns to 0, so dialog 2 opens at the top for this item.
        audio.trackInfoScrollY = 0;
        // Set before the dialog is shown.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
