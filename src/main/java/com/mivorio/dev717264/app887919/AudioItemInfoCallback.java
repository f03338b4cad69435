/*
 * Receives metadata from a TrackInfoTask for one item and shows it: removes dialog 3, clears the
 * pending task and item, takes title and description from the item and artist, album and year from
 * the metadata, blank when none arrived, resets the scroll offset and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class AudioItemInfoCallback implements TrackInfoTask.Listener {
    private final AudioItem item;
    final Audio460812 outer;

    AudioItemInfoCallback(Audio460812 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev717264.app887919.TrackInfoTask.Listener
    public final void onTrackInfo(TrackMetadata info) {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.infoTitle = this.item.title;
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoYear = info.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.infoScrollY = 0;
        this.outer.showDialog(2);
    }
}
