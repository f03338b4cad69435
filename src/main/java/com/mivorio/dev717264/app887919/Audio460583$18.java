package com.mivorio.dev717264.app887919;

final class Audio460583$18 implements Runnable {
    final Audio460583 audio;
    final AudioItem item;

    Audio460583$18(Audio460583 audio, AudioItem audioitem)
    {
                super();
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio460583.access$4900(audio);
        Audio460583.access$5100(audio);
        // Fallback without metadata: title and description come from the item, and the other
        // fields are cleared.
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio460583.access$4700(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }

}
