/*
 * Closes dialog 3 on Audio460669 and shows the track-info error toast, without touching any
 * track-info field.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460669_TrackInfoErrorTask implements Runnable {
 final Audio460669 owner;

 Audio460669_TrackInfoErrorTask(Audio460669 audio) {	      
  super();	      
  owner = audio;}

@Override
public void run() {    
owner.removeDialog(3);
Toast.makeText(owner,  R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
