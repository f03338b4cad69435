package com.mivorio.dev717264.app887919;

final class TrackInfoCallback implements TrackInfoListener {

        final Audio460592 owner;
        final AudioItem item;

        TrackInfoCallback(Audio460592 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.connectAudioService();
            owner.trackInfoTitle = item.title;
            // A null trackInfo clears artist, album and genre, so values from a track shown
            // earlier don't carry over.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoGenre = trackInfo.genre;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoGenre = "";
            }
            owner.trackInfoComment = "";
            owner.trackInfoLocation = item.location;

            owner.updateTrackInfo();

            // trackInfoReady is set after updateTrackInfo and before the toggle button state is
            // refreshed.
            owner.trackInfoReady = true;
            owner.updateToggleButtonState();

            owner.showDialog(2);
        }
}
