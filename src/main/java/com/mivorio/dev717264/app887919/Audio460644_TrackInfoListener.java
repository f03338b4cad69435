/*
 * Fills the activity's track-info fields for one AudioItem from a TrackMetadata result and shows
 * dialog 2. Title and url come from the item, and artist, album and year come from the result when
 * it is non-null. The activity is reset before the fields are written, and the dialog is prepared
 * only after the views are updated.
 */
package com.mivorio.dev717264.app887919;

final class Audio460644_TrackInfoListener implements TrackInfoTask.Listener
    {        final Audio460644 audio;
        final AudioItem item;

        Audio460644_TrackInfoListener(Audio460644 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown with the new track fields.
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            this.audio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
            }
            else {
                // Without track info, the artist, album and year are cleared so values from an
                // earlier track are not shown.
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            // The comment and url are set after the branch, so both cases agree on them.
            this.audio.trackInfoComment = "";
            this.audio.trackInfoUrl = item.uri;
            this.audio.updateTrackInfoViews();
            this.audio.showingTrackInfo = true;
            // The dialog is prepared with the flag already true and the views refreshed, just
            // before it is shown.
            this.audio.prepareTrackInfoDialog();
            this.audio.showDialog(2);
        }
    }
