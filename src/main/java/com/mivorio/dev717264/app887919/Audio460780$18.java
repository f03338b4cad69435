package com.mivorio.dev717264.app887919;

/* anonymous class */
final class Audio460780$18 implements Runnable {
    final /* synthetic */ Audio460780 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio460780$18(Audio460780 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio460780.access$4900(this$0);
        Audio460780.access$5100(this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoDetails = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio460780.access$4700(this$0);
        this.this$0.trackInfoRequested = true;
        this.this$0.showDialog(2);
    }
}
