package com.mivorio.dev717264.app887919;

/**
 * Bound to one item, so the metadata is always shown for the track that asked for it.
 */
final class Audio460669_16 implements TrackMetadataFetcher.ResultListener {
 final Audio460669 owner;
 final AudioItem item;

 Audio460669_16(Audio460669 audio, AudioItem audioItem) {	      
 super();	      
  owner = audio;
  item = audioItem;}

@Override
public void onMetadata(TrackMetadata metaData) {    
owner.showTrackInfo(item, metaData);}

// Only the responses for error codes -3 and -1 are kept
@Override
public void onError(String response, int errorCode) {    
if(errorCode == -3 || errorCode == -1)    {
	// Other codes leave the previous lastBadHtml in place.
	owner.lastBadHtml  = response;
	}
}
}
