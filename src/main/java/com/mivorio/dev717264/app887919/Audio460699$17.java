/*
 * Fills the owner's track info fields for one captured AudioItem from a received TrackInfo, then
 * marks track info as showing and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460699$17 implements TrackInfoListener {
    final com.mivorio.dev717264.app887919.Audio460699 owner;
    final com.mivorio.dev717264.app887919.AudioItem item;

    Audio460699$17(com.mivorio.dev717264.app887919.Audio460699 audio460699, com.mivorio.dev717264.app887919.AudioItem audioItem) {
        this.owner = audio460699;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        com.mivorio.dev717264.app887919.Audio460699.access$4900(owner);
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog: artist, album and year become empty strings instead
        // of keeping values from an earlier track.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Title and description always come from the item, never from info, and the shoutcast
        // field is cleared either way.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        com.mivorio.dev717264.app887919.Audio460699.access$4700(owner);
        owner.showingTrackInfo = true;
        com.mivorio.dev717264.app887919.Audio460699.access$5100(owner);
        owner.showDialog(2);
    }
}
