package com.mivorio.dev717264.app887919;

/**
 * Closes dialog 3, fills Audio460556's track fields from val$item and trackinfo, then shows dialog
 * 2.
 */
final class Audio460556_TrackInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460556 this$0;
    final AudioItem val$item;

    Audio460556_TrackInfoListener(Audio460556 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoUrl = val$item.uri;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
