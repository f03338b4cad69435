/*
 * Shows dialog 2 with track info taken only from the AudioItem. It removes dialog 3, resets the
 * state and prepares the dialog before setting any field.
 */
package com.mivorio.dev717264.app887919;

final class Audio460644_TrackInfoDefaultsTask implements Runnable
    {        final Audio460644 audio;
        final AudioItem item;

        Audio460644_TrackInfoDefaultsTask(Audio460644 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Acts like the track-info path with no info: every field except title and uri is
            // cleared, and then dialog 2 is shown.
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            this.audio.prepareTrackInfoDialog();
            this.audio.trackInfoTitle = item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoComment = "";
            // The url comes from the item here just as in the track-info callback, so both paths
            // show the same address for an item.
            this.audio.trackInfoUrl = item.uri;
            this.audio.updateTrackInfoViews();
            this.audio.showingTrackInfo = true;
            // The flag is set before showDialog, so it is already true when dialog 2 opens.
            this.audio.showDialog(2);
        }
    }
