/*
 * Removes dialog 3 from this$0 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460650$19 implements Runnable {

	final Audio460650 this$0;
	
	 Audio460650$19(Audio460650 audio460650)
	{
		super();
		this$0 = audio460650;
	}

    @Override
    public final void run() 
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
