/*
 * Receives a track-metadata lookup result for one AudioItem. A result is passed, with the item, to
 * the owner's access$3100; an error with code -3 or -1 keeps the HTML in owner.lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460680$16 implements TrackLoader.ResultListener
{
    final Audio460680 owner;
    final AudioItem val$item;

    Audio460680$16(Audio460680 audio, AudioItem item)
    {
      owner = audio;
      val$item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
      Audio460680.access$3100(owner, val$item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
      if ((errorCode == -3) || (errorCode == -1))
        owner.lastBadHtml = html;
    }
}
