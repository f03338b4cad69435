/*
 * Shows dialog 2 for an item with no metadata, after dropping dialog 3 and resetting the screen's
 * track info.
 */
package com.mivorio.dev717264.app887919;

final class Audio460583_TrackInfoDefaultsTask implements Runnable {
    final Audio460583 audio;
    final AudioItem item;

    Audio460583_TrackInfoDefaultsTask(Audio460583 audio, AudioItem audioitem)
    {
                super();
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // prepareTrackInfoDialog runs before the fields are filled, the reverse of the listener's
        // order, so any field it reads still holds what resetTrackInfo left.
        audio.prepareTrackInfoDialog();
        // Fallback without metadata: title and description come from the item, and the other
        // fields are cleared.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
