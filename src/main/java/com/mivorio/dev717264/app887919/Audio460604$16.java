/*
 * Forwards a StreamTitleLoader result for one AudioItem: loaded data goes to
 * Audio460604.access$3100 together with the item, and a failure may store the response text on the
 * activity.
 */
package com.mivorio.dev717264.app887919;

final class Audio460604$16 implements StreamTitleLoader.LoadListener
{
   final Audio460604 activity;
   final AudioItem item;

   Audio460604$16(Audio460604 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamTitleData data)
   {
      Audio460604.access$3100(this.activity, this.item, data);
   }

   @Override
   public final void onFailed(String response, int code)
   {
      // Only these two result codes keep the response.
      if (code == -3 || code == -1)
      {
         // Any other failure code leaves lastBadHtml holding its earlier value.
         this.activity.lastBadHtml = response;
      }
   }
}
