/*
 * Passes a stream metadata result for one AudioItem to its Audio460630 for post-processing, and on
 * error code -3 or -1 stores the error text in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460630$16 implements StreamMetadataFetcher.ResultListener
{

    Audio460630$16(Audio460630 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

	@Override
    public final void onResult(StreamMetadata result)
    {
        audio.postProcessICYData(item, result);
    }

    @Override
    public final void onError(String error, int errorCode)
    {
        // Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            audio.lastBadHtml = error;
        }
    }

    private final Audio460630 audio;
    private final AudioItem item;
}
