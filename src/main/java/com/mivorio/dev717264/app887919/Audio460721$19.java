/*
 * Closes the track info progress dialog and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460721$19 implements Runnable {
final Audio460721 this$0;

Audio460721$19(Audio460721 audio) {
	this$0 = audio;
}

@Override
public final void run() {
	// 3: track info progress dialog
	this$0.removeDialog(3);
	Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

}
