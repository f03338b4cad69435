/*
 * Stream-lookup listener that Audio460669 creates for each item through createStreamInfoListener.
 */
package com.mivorio.dev717264.app887919;

/**
 * Bound to one item, so the metadata is always shown for the track that asked for it.
 */
final class Audio460669_StreamInfoListener implements TrackInfoTask.Listener {
 final Audio460669 owner;
 final AudioItem item;

 Audio460669_StreamInfoListener(Audio460669 audio, AudioItem audioItem) {	      
 super();	      
  owner = audio;
  item = audioItem;}

// A failure keeps the item's uri in lastBadHtml, so it is not asked again
@Override
public void onTrackInfo(TrackMetadata metaData) {    
// == compares references, so only the object TrackMetadata.empty() returns counts as a failure.
if(metaData == TrackMetadata.empty())    {
	owner.lastBadHtml  = item.uri;
	}
owner.showTrackInfo(item, metaData);}
}
