/*
 * Forwards fetched TrackMetadata for the captured item to Audio460650.access$3100; for error codes
 * -3 and -1 it stores the returned html in this$0.lastErrorHtml and ignores any other code.
 */
package com.mivorio.dev717264.app887919;

final class Audio460650$16 implements TrackMetadataFetcher.ResultListener {
	final Audio460650 this$0;
	final AudioItem val$item;
	
	 Audio460650$16(Audio460650 audio460650, AudioItem audioitem)
	{
		super();
		this$0 = audio460650;
		val$item = audioitem;
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			this$0.lastErrorHtml = html;
	}
		
	@Override
	public final void onResult(TrackMetadata result)
	{
		Audio460650.access$3100(this$0, val$item, result);
	}
}
