package com.mivorio.dev717264.app887919;

final class Audio460761$18 implements Runnable {
    final Audio460761 activity;
    final AudioItem item;
    Audio460761$18(Audio460761 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio460761.access$4900(activity);
        Audio460761.access$5100(activity);
        activity.infoUrl = item.url;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoDescription = "";
        activity.infoByteCount = item.byteCount;
        Audio460761.access$4700(activity);
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
