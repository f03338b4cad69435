package com.mivorio.dev717264.app887919;

final class TrackResultListener implements TrackLoader.ResultListener {
	
	final Audio460569 audio;
	final AudioItem item;
	
	TrackResultListener(Audio460569 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio460569.access$3100(audio, item, metadata);
	}
	
	@Override
	public final void onUrlStatus(String url, int loadState) {
		// Only these two load states store the URL; any other state keeps the previous
		// refreshedUrl.
		if (loadState == -3 || loadState == -1) {
			audio.refreshedUrl = url;
		}
	}
	
}
