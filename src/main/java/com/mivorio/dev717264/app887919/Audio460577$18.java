package com.mivorio.dev717264.app887919;

final class Audio460577$18 implements Runnable {
    final Audio460577 this$0;
    final AudioItem val$item;

    Audio460577$18(Audio460577 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null track info, but here access$5100 runs before the fields are filled
        // and before infoLoaded is set.
        this.this$0.removeDialog(3);
        Audio460577.access$4900(this.this$0);
        Audio460577.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio460577.access$4700(this.this$0);
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
