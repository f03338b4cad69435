package com.mivorio.dev717264.app887919;

/**
 * Same steps as the track info listener with every track field blank. Here access$5100 runs before
 * the fields are set, not after infoLoaded.
 */
final class Audio460678$18 implements Runnable {
    final Audio460678 activity;
    final AudioItem item;

    Audio460678$18(Audio460678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio460678.access$4900(this.activity);
        Audio460678.access$5100(this.activity);
        activity.title = this.item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackNotes = "";
        activity.description = this.item.description;
        Audio460678.access$4700(this.activity);
        this.activity.infoLoaded = true;
        this.activity.showDialog(2);
    }
}
