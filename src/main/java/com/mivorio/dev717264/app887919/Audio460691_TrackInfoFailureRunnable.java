/*
 * Runnable for a failed track info lookup on Audio460691. It holds only the activity, which serves
 * as both the owner of dialog 3 and the context for the long toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460691_TrackInfoFailureRunnable implements Runnable {

	final Audio460691 owner;
	
	Audio460691_TrackInfoFailureRunnable(Audio460691 owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Leaves the track info fields unchanged. It only removes the dialog and shows a long toast.
	 */
	@Override
	public final void run() {
	    owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
