package com.mivorio.dev717264.app887919;

/**
 * Shows info for the item with only its title and path. Every other field is blank.
 */
final class Audio460736$18 implements Runnable {

	final Audio460736 audio;
	final AudioItem item;
	
	
	Audio460736$18(Audio460736 owner, AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
			
	}

	
	@Override
	public final void run() {
		audio.removeDialog(3);

		Audio460736.access$4900(audio);
		Audio460736.access$5100(audio);

		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoPath = item.path;
		Audio460736.access$4700(audio);
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}

	
}
