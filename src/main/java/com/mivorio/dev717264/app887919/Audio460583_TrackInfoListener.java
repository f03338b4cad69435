/*
 * Fills the screen's track info fields for one item and then shows dialog 2. Title and description
 * always come from the item, and artist, album and genre come from the metadata when it is
 * present. The views are refreshed before the dialog opens.
 */
package com.mivorio.dev717264.app887919;

final class Audio460583_TrackInfoListener implements TrackInfoTask.Listener {

    final Audio460583 audio;
    final AudioItem item;

    Audio460583_TrackInfoListener(Audio460583 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        // Dialog 3 is removed and dialog 2 shown only after every track field is filled.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if(trackinfo != null) {
            // Values are copied as is, so a null field inside non-null metadata reaches the screen
            // as null, not as an empty string.
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoGenre = trackinfo.genre;
        } else {
            // With no track info, these are cleared so values from an earlier track are not shown.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        // The comment field is always cleared.
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set before dialog 2 opens so the dialog sees the loaded state.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

}
