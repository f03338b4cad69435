/*
 * Stores the item's uri in the screen's lastBadHtml when the fetched result is the
 * TrackMetadata.empty() object, compared by reference, then always passes the result to
 * showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

/**
 * Receives TrackInfoTask results for one AudioItem and passes metadata to the outer screen.
 */
final class Audio460586_StreamInfoListener implements TrackInfoTask.Listener {

    @Override
    public final void onTrackInfo(TrackMetadata icyMetadata) {
        // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
        if (icyMetadata == TrackMetadata.empty()) {
            outer.lastBadHtml = itemFinal.uri;
        }
        outer.showTrackInfo(itemFinal, icyMetadata);
    }
 /**
  * Both fields are final and are set once in the constructor.
  */
 final Audio460586 outer;
     final AudioItem itemFinal;

     Audio460586_StreamInfoListener(Audio460586 audio, AudioItem audioItem) {
         super();
        outer = audio;
    	 itemFinal = audioItem;
     }
 

}
