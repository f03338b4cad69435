package com.mivorio.dev717264.app887919;

final class Audio460761$17 implements TrackInfoListener {
    final Audio460761 activity;
    final AudioItem item;

    Audio460761$17(Audio460761 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio460761.access$4900(activity);
        activity.infoUrl = item.url;
        if (trackInfo != null) {
            activity.infoTitle = trackInfo.title;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoDescription = "";
        activity.infoByteCount = item.byteCount;
        Audio460761.access$4700(activity);
        // Fields and flag are set before showDialog(2) so the dialog is built from this item's
        // values.
        activity.showTrackInfo = true;
        Audio460761.access$5100(activity);
        activity.showDialog(2);
    }
}
