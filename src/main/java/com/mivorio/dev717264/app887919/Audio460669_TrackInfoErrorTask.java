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
// Duration 1 is Toast.LENGTH_LONG.
Toast.makeText(owner,  R.string.unable_to_get_track_info, 1).show();
}
}
