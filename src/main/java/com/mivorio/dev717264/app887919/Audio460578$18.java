/*
 * Opens dialog 2 for one item with just its title and description, blanking artist, album, year
 * and shoutcast after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

    final class Audio460578$18 implements Runnable {
        final Audio460578 activity;
        final AudioItem val$item;

        Audio460578$18(Audio460578 activity, AudioItem val$item) {
            this.activity = activity;
            this.val$item = val$item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audio460578.resetTrackInfo(activity);
            // Here the dialog is prepared before the fields are set and the layout updated, the
            // reverse of the order used by the track-info listener.
            Audio460578.prepareTrackInfoDialog(activity);
            activity.trackInfoTitle = val$item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = val$item.description;
            Audio460578.updateTrackInfoLayout(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
