package com.mivorio.dev717264.app887919;

final class Audio460638$16 implements StreamInfoTask.LoadListener {
	final Audio460638 outer;
	final AudioItem item;
	Audio460638$16(Audio460638 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		Audio460638.access$3100(this.outer, this.item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the failed URL; all other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			outer.failedStreamUrl = url;
		}

	}

}
