package com.mivorio.dev717264.app887919;

final class Audio460644$17 implements TrackInfoListener
    {        final Audio460644 audio;
        final AudioItem item;

        Audio460644$17(Audio460644 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown with the new track fields.
            this.audio.removeDialog(3);
            Audio460644.access$4900(this.audio);
            this.audio.trackTitle = item.title;
            if (trackInfo != null) {
                this.audio.trackArtist = trackInfo.artist;
                this.audio.trackAlbum = trackInfo.album;
                this.audio.trackYear = trackInfo.year;
            }
            else {
                // Without track info, the artist, album and year are cleared so values from an
                // earlier track are not shown.
                this.audio.trackArtist = "";
                this.audio.trackAlbum = "";
                this.audio.trackYear = "";
            }
            this.audio.trackComment = "";
            this.audio.trackPath = item.path;
            Audio460644.access$4700(this.audio);
            this.audio.trackInfoShown = true;
            Audio460644.access$5100(this.audio);
            this.audio.showDialog(2);
        }
    }
