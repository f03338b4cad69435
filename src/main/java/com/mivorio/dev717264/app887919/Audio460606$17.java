/*
 * Handles track info for one item: it dismisses the wait dialog, fills the track-info fields of
 * Audio460606 from the item and the given info, and then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460606$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio460606 audioActivity;
    
    Audio460606$17(Audio460606 audioactivity, AudioItem audioitem) {
        audioActivity = audioactivity;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // dialog 3: please wait
        audioActivity.removeDialog(3);
        Audio460606.access$4900(audioActivity);
        
        audioActivity.trackInfoTitle = item.title;
    // Null info blanks artist, album and year, so the dialog shows only the item's title and
    // description.
    if (trackinfo != null)
    {
            audioActivity.trackInfoArtist = trackinfo.artist;
            audioActivity.trackInfoAlbum = trackinfo.album;
            audioActivity.trackInfoYear = trackinfo.year;
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        // This callback always blanks the shoutcast field.
        audioActivity.trackInfoShoutcast = "";
    audioActivity.trackInfoDescription = item.description;
    Audio460606.access$4700(audioActivity);
        
        // The flag is set before the dialog is shown.
        audioActivity.showingTrackInfo = true;
        Audio460606.access$5100(audioActivity);
        // dialog 2: track info
        audioActivity.showDialog(2);
    }
}
