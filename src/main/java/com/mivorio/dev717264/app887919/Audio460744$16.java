package com.mivorio.dev717264.app887919;

/**
 * Implementation of the {@link StreamInfoTask.LoadListener} interface that receives stream metadata requested for an
 * audio item.
 */
final class Audio460744$16 implements StreamInfoTask.LoadListener {
	
	/** Holds a reference to the item that the metadata was requested for */
	final AudioItem item;

	/** A reference to the {@link Audio460744} */
	final Audio460744 owner;

	/**
	 * Constructs this implementation with a reference to the {@link Audio460744}
	 * 
	 * @param owner
	 * @param item
	 */
Audio460744$16(final Audio460744 owner, final AudioItem item) {
		// Each listener is bound to the one item its request was made for.
		this.owner = owner;
		this.item = item;
	}

/* (non-Javadoc)
 * @see com.mivorio.dev717264.app887919.StreamInfoTask.LoadListener#onError(java.lang.String, int)
 */	@Override
	public final void onError(final String errMsg, final int errNum) {
		// Keep the text of these errors for later parsing
		if (errNum == -3
				|| errNum == -1) {
			// Other error numbers are dropped. Each matching error overwrites the text kept from
			// earlier ones.
			owner.lastBadHtml = errMsg;
		}
	}

/* (non-Javadoc)
 * @see com.mivorio.dev717264.app887919.StreamInfoTask.LoadListener#onMetadata(com.mivorio.dev717264.app887919.TrackMetadata)
 */	@Override
	public final void onMetadata(final TrackMetadata metaData) {
		// Passes the item along with the metadata so the owner can match the answer to its
		// request.
		Audio460744.access$3100(owner, item, metaData);
	}
}
