/*
 * A broadcast receiver whose onReceive ignores every intent delivered to it and does nothing.
 */
package com.mivorio.dev717264.app887919;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
