/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * over the owner.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460724$19 implements java.lang.Runnable {

	final com.mivorio.dev717264.app887919.Audio460724 owner;
	
	Audio460724$19(com.mivorio.dev717264.app887919.Audio460724 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
