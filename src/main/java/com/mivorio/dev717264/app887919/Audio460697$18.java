package com.mivorio.dev717264.app887919;

final class Audio460697$18 implements Runnable {
    final Audio460697 owner;
    final AudioItem audioItem;

    Audio460697$18(Audio460697 audio, AudioItem item)
    {
        owner = audio;
        audioItem = item;
    }

    /**
     * Fills the fields like the listener's null-info branch, but calls access$5100 before setting
     * them.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio460697.access$4900(owner);
        Audio460697.access$5100(owner);
        owner.title = audioItem.title;
        // No track info reaches this path, so every tag field is cleared.
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.notes = "";
        owner.path = audioItem.path;
        Audio460697.access$4700(owner);
        owner.dataReady = true;
        owner.showDialog(2);
    }
}
