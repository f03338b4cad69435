/*
 * Receives track info for one AudioItem, fills the owner's info fields from it and from the item,
 * then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460612InfoListener implements TrackInfoListener {
    final Audio460612 owner;
    final AudioItem item;

    Audio460612InfoListener(Audio460612 audio460612, AudioItem audioItem) {
        owner = audio460612;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        //remove the wait dialog
        this.owner.removeDialog(3);
        Audio460612.access$4900(this.owner);
        this.owner.infoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings. The title and description always come from the AudioItem.
        if (trackInfo != null){
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = item.description;
        Audio460612.access$4700(this.owner);
        this.owner.showingTrackInfo = true;
        Audio460612.access$5100(this.owner);
        this.owner.showDialog(2);
    }
}
