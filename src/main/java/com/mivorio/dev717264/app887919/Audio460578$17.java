/*
 * Handles track info for one item: removes dialog 3, resets the activity's track-info fields and
 * fills them from the item and the result, then prepares and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

    final class Audio460578$17 implements TrackInfoListener {
        final Audio460578 activity;
        final AudioItem val$item;

        Audio460578$17(Audio460578 activity, AudioItem val$item) {
            this.activity = activity;
            this.val$item = val$item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            Audio460578.resetTrackInfo(activity);
            activity.trackInfoTitle = val$item.title;
            // A null result leaves artist, album and year as empty strings, so the dialog still
            // opens with the item's title and description.
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = val$item.description;
            Audio460578.updateTrackInfoLayout(activity);
            activity.showingTrackInfo = true;
            Audio460578.prepareTrackInfoDialog(activity);
            activity.showDialog(2);
        }
    }
