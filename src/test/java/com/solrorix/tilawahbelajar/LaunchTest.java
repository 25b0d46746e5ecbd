/*
 * Checks that every launcher entry of the app's package opens a screen that fills its list, and
 * records each screen's class, toolbar title and first row title. A local media server is started
 * on the stubs/media folder, and its base URL is written into the default shared preferences
 * before any screen is built. The server is stopped in the finally block even when an assertion
 * fails.
 */
package com.solrorix.tilawahbelajar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void eachLauncherEntryOpensItsScreenWithItsTracks() throws Exception {
        MediaServer server = new MediaServer(new File("stubs/media"), 0);
        server.start();
        try {
            // Called before the ServiceHost is built, the same order PlaybackTest's setUp uses.
            ServiceHost.newBroadcastManager();
            ServiceHost host = new ServiceHost();
            PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putString(Playlist.PREF_MEDIA_BASE_URL, server.baseUrl()).commit();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            List<String> screens = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            List<String> firstTracks = new ArrayList<>();
            // The query is limited to this app's package, and the order of its results fixes the
            // order of the three expected lists at the end.
            for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
                Intent launch = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
                Activity activity = Robolectric.buildActivity(
                        Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
                RecyclerView list = activity.findViewById(R.id.recycler);
                // The assertion fails if the list has not reached five rows within 10000 ms.
                assertTrue(host.settle(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5));
                // Without a layout pass the list has no children, and getChildAt(0) below would
                // return null.
                list.layout(0, 0, 1080, 1920);
                screens.add(activity.getClass().getSimpleName());
                titles.add(String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
                firstTracks.add(String.valueOf(((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText()));
                // Nothing is playing yet, so each screen's strip shows the no_track text.
                assertEquals(activity.getString(R.string.no_track),
                        ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
            }
            assertEquals("[Audio559093, Audio559099]", screens.toString());
            assertEquals("[Recitations, Lessons]", titles.toString());
            assertEquals("[Surah Al-Fatihah, Surah An-Nas]", firstTracks.toString());
        } finally {
            server.stop();
        }
    }
}
