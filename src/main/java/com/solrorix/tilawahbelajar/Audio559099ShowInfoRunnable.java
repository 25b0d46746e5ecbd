/*
 * Shows track info built from the item alone: its title and description, with artist, album, year
 * and the Shoutcast field blanked. It swaps the progress dialog for the info dialog, resetting
 * scroll to the top.
 */
package com.solrorix.tilawahbelajar;

final class Audio559099ShowInfoRunnable implements Runnable {
	private final Audio559099 owner;
	private final AudioItem item;
	
	Audio559099ShowInfoRunnable(Audio559099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 shows the progress, dialog 2 the track info
		owner.removeDialog(3);
		owner.attachHttpBasicAuthToCurrentStream();
						
		owner.adjustDialogSize();						
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fixTrackArtAndDescription();
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}				
}
