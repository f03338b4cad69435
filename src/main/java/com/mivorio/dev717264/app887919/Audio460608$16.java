/*
 * Forwards track metadata for one AudioItem to the owning Audio460608 and keeps the response HTML
 * there for responses -3 and -1 only.
 */
package com.mivorio.dev717264.app887919;

final class Audio460608$16 implements TrackLoader.ResultListener
{
	final Audio460608 this$0;
	final AudioItem item;
	
	Audio460608$16(Audio460608 this$0, AudioItem item)
	{
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onResponse(String html, int responseCode)
	{
		// Other response codes leave lastHtml unchanged, so it keeps the HTML from the last -3 or
		// -1 response.
		if (responseCode == -3 || responseCode == -1)
		{
			this.this$0.lastHtml = html;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata data)
	{
		this.this$0.showTrackInfo(this.item, data);
	}

}
