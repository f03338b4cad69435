package com.mivorio.dev717264.app887919;

final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
   final AudioItem item;
   final Audio460738 owner;

   TrackInfoLoadListener(Audio460738 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      Audio460738.showTrackInfo(this.owner, this.item, metadata);
   }

   @Override
   public final void onLoadFailed(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned HTML on the owner; all other codes are
      // ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.owner.lastBadHtml = html;
      default:
      }
   }
}
