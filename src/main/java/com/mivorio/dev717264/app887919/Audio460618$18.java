package com.mivorio.dev717264.app887919;

final class Audio460618$18 implements Runnable {

    final Audio460618 activity;
    final AudioItem item;

    Audio460618$18(Audio460618 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only title and URL, blanking the other fields like the null branch
        // of Audio460618$17.
        activity.removeDialog(3);
        Audio460618.access$4900(activity);
        Audio460618.access$5100(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audio460618.access$4700(activity);
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
    }
}
