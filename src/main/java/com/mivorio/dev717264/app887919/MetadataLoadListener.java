/*
 * Forwards one AudioItem's metadata to its Audio460624 parent; on error codes -3 or -1 it records
 * the failing URL in parent.lastBadUrl and ignores all other codes.
 */
package com.mivorio.dev717264.app887919;

final class MetadataLoadListener implements StreamInfoTask.LoadListener {
	MetadataLoadListener(Audio460624 theParent, AudioItem ai) {
		parent = theParent;
		_ai = ai;
	}
	
	@Override
	public final void onLoaded(TrackMetadata trackMetadata) {
		parent.metadataLoadCompleted(_ai, trackMetadata);
	}
	@Override
	public final void onError(String url, int reason) {
		// Remember the URL for these failure codes
		if ((reason == -3) || (reason == -1)) {
			parent.lastBadUrl = url;
		}
	}
	
	final Audio460624 parent;	
	final AudioItem _ai;
}
