package com.solrorix.tilawahbelajar;

import android.os.AsyncTask;

/**
 * The common type of the track info fetches (StreamInfoTask, RemoteTrackInfoTask,
 * AssetTrackInfoTask), so a screen can hold whichever is running and cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
