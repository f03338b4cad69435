package com.mivorio.dev717264.app887919;

final class Audio460627$17
    implements TrackInfoListener
{

	final Audio460627 audio;
    final AudioItem item;

    Audio460627$17(Audio460627 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.dismissLoading();
        audio.title = item.title;
        // A null result clears artist, album and year so values from a previous track are not
        // shown.
        if(trackinfo != null)
        {
        	audio.artist = trackinfo.artist;
        	audio.album = trackinfo.album;
        	audio.year = trackinfo.year;
        } else
        {
        	audio.artist = "";
        	audio.album = "";
        	audio.year = "";
        }
        audio.shoutcast = "";
        audio.description = item.description;
        // All fields are set before the text refresh, and the dialog is shown last.
        audio.refreshInfoText();
        audio.showingTrackInfo = true;
        Audio460627.resetInfo(audio);
        audio.showDialog(2);
    }
}
