package com.mivorio.dev717264.app887919;

final class Audio460697$17 implements TrackInfoListener {
    final Audio460697 owner;
    final AudioItem audioItem;

    Audio460697$17(Audio460697 audio, AudioItem item)
    {
        owner = audio;
        audioItem = item;
    }

    /**
     * Fields are filled before dataReady is set and dialog 2 is shown, so the dialog reads this
     * item's data.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio460697.access$4900(owner);
        owner.title = audioItem.title;
        if (info != null) {
            owner.artist = info.artist;
            owner.album = info.album;
            owner.genre = info.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.notes = "";
        owner.path = audioItem.path;
        Audio460697.access$4700(owner);
        owner.dataReady = true;
        Audio460697.access$5100(owner);
        owner.showDialog(2);
    }
}
