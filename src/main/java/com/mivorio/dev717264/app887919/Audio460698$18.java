/*
 * Runnable that shows the track-info dialog for an item using only its title and description, with
 * the other fields set to empty strings, after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460698$18 implements Runnable {
  final Audio460698 audio;

  final AudioItem item;

  Audio460698$18(Audio460698 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio460698.access$4900(audio);
    Audio460698.access$5100(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    Audio460698.access$4700(audio);

    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
