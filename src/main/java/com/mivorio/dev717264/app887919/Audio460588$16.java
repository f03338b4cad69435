/*
 * Receives the track loader's result for one AudioItem and passes any metadata to the audio
 * object's handler.
 */
package com.mivorio.dev717264.app887919;

final class Audio460588$16 implements TrackLoader.ResultListener
{
	             
	Audio460588$16(Audio460588 audio, AudioItem item)
	{   
	  this.audio = audio;this.item = item;
	   
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata info)
	{
		audio.handleTrackMetadata(item, info);
	}
			
	@Override
	public final void onLoadError(final String html, int statusPhone)
	{
		// Only these two status codes store the html; any other code leaves lastErrorHtml
		// unchanged.
		if (statusPhone == -3 || statusPhone == -1) {
			audio.lastErrorHtml = html;
		}
	}
	final Audio460588 audio;

	final AudioItem item;
	        
}
