package com.mivorio.dev717264.app887919;

final class TrackInfoFallbackRunnable implements Runnable {

        final Audio460592 owner;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio460592 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.connectAudioService();
            // Same fields as TrackInfoCallback with null info. Here the toggle button is refreshed
            // before trackInfoReady becomes true.
            owner.updateToggleButtonState();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
            owner.trackInfoComment = "";
            owner.trackInfoLocation = item.location;
            owner.updateTrackInfo();
            owner.trackInfoReady = true;
            owner.showDialog(2);
        }
}
