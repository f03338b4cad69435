/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description,
 * leaving artist, album, year and Shoutcast blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460656$18
	implements Runnable
{

	final Audio460656 outer;
	final AudioItem item;

	 Audio460656$18(Audio460656 audioactivity, AudioItem audioitem)
	{
		outer = audioactivity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio460656.access$4900(outer);
		// Unlike Audio460656$17, this calls access$5100 before the fields are set rather than
		// after.
		Audio460656.access$5100(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio460656.access$4700(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
