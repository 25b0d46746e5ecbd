/*
 * Passes stream metadata to the owner's showTrackInfo. On error, it records the bad HTML only for
 * retry counts -3 and -1.
 */
package com.solrorix.tilawahbelajar;

final class Audio559099StreamInfoListener implements StreamInfoTask.Listener {
	private final Audio559099 owner;
	private final AudioItem item;

	Audio559099StreamInfoListener(Audio559099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String badHtml, int retriesRemaining) {
		if ((retriesRemaining == -3)
				|| (retriesRemaining == -1)) {
			owner.lastBadHtml = badHtml;
		}
	}
}
