/*
 * Receives the result of loading track data for one AudioItem: metadata goes, with that item, to
 * Audio460724.access$3100, and some error messages are kept on the owner.
 */
package com.mivorio.dev717264.app887919;

final class Audio460724$16 implements TrackLoader.ResultListener {

	final com.mivorio.dev717264.app887919.Audio460724 owner;
	final AudioItem item;

	Audio460724$16(com.mivorio.dev717264.app887919.Audio460724 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(TrackMetadata metadata) {				
		Audio460724.access$3100(owner, item, metadata);
	}
	
	@Override
	public void onError(String info, int errorState) {
		// Only the messages of these two error states are kept
		if (errorState == -3 ||
				errorState == -1) {
			// Other error states leave any earlier trackInfoError unchanged.
			owner.trackInfoError = info;
		}
	}

}
