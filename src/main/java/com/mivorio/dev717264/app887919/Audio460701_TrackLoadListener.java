/*
 * TrackLoader.ResultListener for one AudioItem: onResult hands the metadata and item to
 * Audio460701.applyTrackMetadata.
 */
package com.mivorio.dev717264.app887919;

final class Audio460701_TrackLoadListener implements TrackLoader.ResultListener {
  final Audio460701 owner;
  final AudioItem item;

  Audio460701_TrackLoadListener(Audio460701 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

    @Override
    public final void onResult(TrackMetadata metadata) {
Audio460701.applyTrackMetadata(owner, item, metadata);     }
    @Override
    public final void onError(String errormsg, int errorcode) {
// Only error codes -3 and -1 store the message in owner.errorText; any other code is ignored.
if (errorcode == -3 || errorcode == -1) { owner.errorText = errormsg; }     }
}
