package com.mivorio.dev717264.app887919;

class Audio460737$18
        implements Runnable
{
    final Audio460737 activity;
    final AudioItem item;

    @Override
    public void run () {
        activity.removeDialog(3);
        activity.refreshOptionsMenu();

        // Fallback without track info: every field except title and URL is blank. Unlike the
        // listener path, buttons are enabled before the fields are filled.
        activity.enableButtons();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoDescription = "";
        activity.infoUrl = item.url;
        activity.setTextViews();
        activity.infoReady = true;
        activity.showDialog(2);
    }

    Audio460737$18 (Audio460737 paramAudio460737, AudioItem paramAudioItem)
    {
        activity = paramAudio460737;
        item = paramAudioItem;
    }
}
