package com.mivorio.dev717264.app887919;

class Audio460737$17
        implements TrackInfoListener
{
    final Audio460737 activity;
    final AudioItem item;

    @Override
    public void onTrackInfoLoaded (TrackInfo trackInfo) {
        // Dialog 3 is removed before the info dialog 2 is shown.
        activity.removeDialog(3);
        activity.refreshOptionsMenu();

        activity.infoTitle = item.title;
        // A null trackInfo leaves artist, album and genre blank rather than null. infoReady is set
        // only after the text views are filled.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoDescription = "";
        activity.infoUrl = item.url;
        activity.setTextViews();
        activity.infoReady = true;
        activity.enableButtons();
        activity.showDialog(2);
    }

    Audio460737$17 (Audio460737 paramAudio460737, AudioItem paramAudioItem)
    {
        activity = paramAudio460737;
        item = paramAudioItem;
    }
}
