package com.mivorio.dev717264.app887919;

final class Audio460644$18 implements Runnable
    {        final Audio460644 audio;
        final AudioItem item;

        Audio460644$18(Audio460644 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Acts like the track-info path with no info: every field except title and path is
            // cleared, and then dialog 2 is shown.
            this.audio.removeDialog(3);
            Audio460644.access$4900(this.audio);
            Audio460644.access$5100(this.audio);
            this.audio.trackTitle = item.title;
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
            this.audio.trackComment = "";
            this.audio.trackPath = item.path;
            Audio460644.access$4700(this.audio);
            this.audio.trackInfoShown = true;
            this.audio.showDialog(2);
        }
    }
