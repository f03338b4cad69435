/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the audio
 * object as the context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460588$19 implements Runnable
{
	             
	Audio460588$19(Audio460588 audio)
	{   
	  this.audio = audio;
	   
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio460588 audio;

	       
}
