/*
 * Removes dialog 3 of an Audio460760 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460760$19 implements Runnable {
   final Audio460760 this$0 ;

   Audio460760$19( Audio460760 audio )
   {
      this.this$0 = audio ;
   }

   @Override
   public final void run()
   {
      this.this$0.removeDialog( 3 ) ;
      Toast.makeText( this.this$0 , R.string.unable_to_get_track_info , Toast.LENGTH_LONG ).show() ;
   }
}
