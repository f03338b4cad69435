/*
 * Fallback that shows the track-info dialog from the item alone. Every info field is blank,
 * matching the null-info path of Audio460606$17, except that access$5100 runs before the fields
 * are filled rather than after.
 */
package com.mivorio.dev717264.app887919;

final class Audio460606$18 implements Runnable {
    final AudioItem item;
    final Audio460606 audioActivity;
    
    Audio460606$18(Audio460606 audioactivity, AudioItem audioitem) {
        audioActivity = audioactivity;
        item = audioitem;
    }
    

    @Override
    public final void run() {
    
        // dialog 3: please wait
        audioActivity.removeDialog(3);
        
        Audio460606.access$4900(audioActivity);
        Audio460606.access$5100(audioActivity);
        
        // Only the title and description come from the item; every other field is an empty string.
        audioActivity.trackInfoTitle = item.title;
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
    audioActivity.trackInfoDescription = item.description;
    Audio460606.access$4700(audioActivity);
        
        audioActivity.showingTrackInfo = true;
        // dialog 2: track info
        audioActivity.showDialog(2);

    }
}
