package com.solrorix.tilawahbelajar;

/**
 * Fills the owner's track-info fields from a file's tags and replaces the progress dialog with
 * the info dialog.
 */
final class Audio559099MetadataListener implements OnTrackInfoResponse {
	private final Audio559099 owner;
	
	Audio559099MetadataListener(Audio559099 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onTrackInfo(AudioItem item, String title, String artist, String album, String year, String description) {
		// The fetch is over: forget it, so a later save does not record it as running.
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		// A file that could not be read at all comes without a title: tell the user instead.
		if (title == null) {
			owner.mainHandler.post(new Audio559099ErrorRunnable(owner));
			return;
		}
		// Dialog 3 shows the progress, dialog 2 the track info
		owner.removeDialog(3);
		
		owner.attachHttpBasicAuthToCurrentStream();

		// Tags the file lacks come as null and leave their rows hidden.
		owner.trackInfoTitle = title;
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = description;
		owner.fixTrackArtAndDescription();
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.adjustDialogSize();
		owner.showDialog(2);		
	}	
}
