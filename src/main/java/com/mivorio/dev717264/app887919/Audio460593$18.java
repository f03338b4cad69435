package com.mivorio.dev717264.app887919;

final class Audio460593$18 implements Runnable {

	private final Audio460593 owner;
	private final AudioItem item;

	Audio460593$18(Audio460593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
      // Fallback path: same steps as the track info callback, but only the title and description
      // are known.
      this.owner.removeDialog(3);
      Audio460593.access$4900(this.owner);

      Audio460593.access$5100(owner);
      Audio460593 target = this.owner;
      target.infoTitle = this.item.title;
      // Cleared so values from a previous track are not shown.
      target.infoArtist = "";
      target.infoAlbum = "";
      target.infoGenre = "";
      target.infoComment = "";
      target.infoDescription = this.item.description;
      
      Audio460593.access$4700(this.owner);
      this.owner.infoAvailable = true;
		this.owner.showDialog(2);
	}
}
