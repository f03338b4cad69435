/*
 * Passes a StreamInfoTask result for one AudioItem back to its Audio460652 owner: metadata goes to
 * access$3100, and the string is stored in lastBadHtml only for error codes -3 or -1.
 */
package com.mivorio.dev717264.app887919;

final class Audio460652$16 implements StreamInfoTask.LoadListener {
	final Audio460652 owner;
    final AudioItem item;

    Audio460652$16(Audio460652 parent, AudioItem audioItem) {
        owner = parent;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        Audio460652.access$3100(owner, item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
        	owner.lastBadHtml = str;
        }
  }
}
