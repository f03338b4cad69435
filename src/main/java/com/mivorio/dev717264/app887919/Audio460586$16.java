package com.mivorio.dev717264.app887919;

/**
 * Receives TrackLoader results for one AudioItem and passes metadata to the outer screen.
 */
final class Audio460586$16 implements TrackLoader.ResultListener {

    @Override
    public final void onResult(TrackMetadata icyMetadata) {
        Audio460586.showTrackInfo(outer, itemFinal, icyMetadata);
    }

    @Override
    public final void onError(String message, int httpResponse) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
        if (httpResponse == -3
                ||  httpResponse == -1) {
            outer.lastBadHtml = message;
        }
    }
 final Audio460586 outer;
     final AudioItem itemFinal;

     Audio460586$16(Audio460586 arg1, AudioItem audioItem) {
         super();
        outer = arg1;
    	 itemFinal = audioItem;
     }
 

}
