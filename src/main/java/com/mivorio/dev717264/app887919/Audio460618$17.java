package com.mivorio.dev717264.app887919;

final class Audio460618$17
        implements
            TrackInfoListener {

    final Audio460618 activity;
    final AudioItem item;

    Audio460618$17(Audio460618 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        activity.removeDialog(3);
        Audio460618.access$4900(activity);
        activity.infoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and genre blanked so no earlier
        // track's values remain.
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audio460618.access$4700(activity);
        activity.trackInfoAvailable = true;
        Audio460618.access$5100(activity);
        activity.showDialog(2);
    }
}
