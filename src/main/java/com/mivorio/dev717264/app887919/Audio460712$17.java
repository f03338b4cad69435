/*
 * When track info arrives, this removes dialog 3, fills the track-info fields of this$0 from the
 * captured item and the result, then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460712$17 implements TrackInfoListener
{
    final AudioItem val$item;
    final Audio460712 this$0;
    Audio460712$17(Audio460712 this$0, AudioItem paramAudioItem)
    {
        this.this$0 = this$0;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        Audio460712.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year instead of keeping values from a track shown
        // earlier.
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call, whether or not info was found.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio460712.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio460712.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
