/*
 * Fallback with no track info: it removes dialog 3 and clears the pending and track fields, then
 * sets val$a's title and path, blanks the other fields, refreshes the view, marks the track ready
 * and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460807$18
	implements Runnable
{
	Audio460807$18(Audio460807 audio460807, AudioItem audioitem)
	{
		this$0 = audio460807;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio460807.clearPending(this$0);
		Audio460807.clearTrackFields(this$0);
		this$0.trackName = val$a.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.extra = "";
		this$0.itemPath = val$a.path;
		Audio460807.refreshView(this$0);
		this$0.trackReady = true;
		this$0.showDialog(2);
	}

	final Audio460807 this$0;
	final AudioItem val$a;
}
