package com.solrorix.tilawahbelajar;

/**
 * Fills the owner's track-info fields from fetched metadata and replaces the progress dialog with
 * the info dialog.
 */
final class Audio559099MetadataListener implements TrackMetadataListener {
	private final Audio559099 owner;
	private final AudioItem item;
	
	Audio559099MetadataListener(Audio559099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata trackInfo) {
		// Dialog 3 shows the progress, dialog 2 the track info
		owner.removeDialog(3);
		
		owner.attachHttpBasicAuthToCurrentStream();

		owner.trackInfoTitle = item.title;
		
		// Null metadata still opens the info dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fixTrackArtAndDescription();
		owner.showingTrackInfo = true;

		owner.adjustDialogSize();
		owner.showDialog(2);		
	}	
}
