package com.solrorix.tilawahbelajar;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be fetched.
 */
final class Audio559099ErrorRunnable implements Runnable {
	private final Audio559099 owner;
	
	Audio559099ErrorRunnable(Audio559099 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 3 shows the progress of getting the track info
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}				
}
