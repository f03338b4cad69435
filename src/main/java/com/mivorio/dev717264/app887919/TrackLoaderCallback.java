/*
 * Forwards a TrackLoader's results for one AudioItem to the Audio460694 activity: metadata goes to
 * its handler, and for error codes -3 and -1 the unparsed HTML is stored on the activity.
 */
package com.mivorio.dev717264.app887919;

final class TrackLoaderCallback implements TrackLoader.ResultListener {

	// ##### CONSTRUCTOR #####
	
	TrackLoaderCallback(Audio460694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	
	// ##### FIELDS #####
	
	final Audio460694 activity;
	final AudioItem item;
	
	
	// ##### METHODS #####
	
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		activity.handleLoadedMetadata(item, metadata);
	}
	
	@Override
	public final void onError(String html, int unableToParseCode) {
		// Keep the HTML that could not be parsed
		if(unableToParseCode == -3
				|| unableToParseCode == -1) {
			activity.lastBadHtml = html;
		}
	}

	
}
