/*
 * Robolectric tests of the "Track info" action on the two screens in SCREENS. Each test opens a
 * screen and waits for its list, picks the menu item through chooseTrackInfo, and reads the
 * resulting dialog through trackInfo, which joins the dialog's visible text fields with "|". File
 * tags are planted in Robolectric's shadow MediaMetadataRetriever, keyed by DataSource. Remote
 * files, the live stream and its status page come from the MediaServer over MEDIA that setUp gets
 * from host.serve. tearDown stops that server and puts back the default AsyncTask executor, which
 * cancellingTheProgressCancelsTheTask replaces.
 */
package com.solrorix.tilawahbelajar;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 5: "Track info" from the context menu of each screen, for a bundled file, a remote file
 * and a live stream, and the ways getting it can fail.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final File MEDIA = new File("stubs/media");
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio559093.class, Audio559099.class);
    /**
     * The order here is the order of the parts in trackInfo's result, so title always comes first
     * and description last; shoutcast_text holds the live status rows.
     */
    private static final int[] FIELDS = {R.id.title_text, R.id.artist_text, R.id.album_text,
            R.id.year_text, R.id.shoutcast_text, R.id.description_text};

    private ServiceHost host;
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        ServiceHost.newBroadcastManager();
        host = new ServiceHost();
        server = host.serve(MEDIA);
        // The device's retriever reads a bundled file through the package's descriptor; each
        // asset has its own place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void assetShowsItsFileTags() throws Exception {
        // Each tag is found, so all four rows show; with shoutcast_text hidden, five parts are
        // joined.
        tag(asset("track1.wav"), "Al-Fatihah", "Qari A", "Juz Amma", "2001");
        assertEquals("Al-Fatihah|Qari A|Juz Amma|2001|The opening chapter, recited slowly for practice.",
                trackInfo(open(Audio559093.class), 0));
        // tags the file lacks: the item's own title, and no album or year rows
        tag(asset("track4.wav"), null, "Qari B", null, null);
        assertEquals("Surah An-Nas|Qari B|Recitation for beginners.", trackInfo(open(Audio559099.class), 0));
    }

    @Test
    public void remoteFileShowsItsFileTags() throws Exception {
        tag(DataSource.toDataSource(server.baseUrl() + "lecture.wav"), "Tajwid", "Ustadh C", null, "2019");
        assertEquals("Tajwid|Ustadh C|2019|A lecture on the rules of tajwid.", trackInfo(open(Audio559093.class), 3));
        // a track of the server's M3U playlist
        tag(DataSource.toDataSource(server.baseUrl() + "lesson2.wav"), null, null, "Tajwid Course", null);
        assertEquals("Lesson 2: Mad and Qasr|Tajwid Course|Lessons of the tajwid course.",
                trackInfo(open(Audio559099.class), 2));
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws Exception {
        // With no listener connected, the status row still shows, with zero listeners and a
        // bitrate of 0.
        assertEquals("Live Recitation|Stream is offline\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                        + "Maximum listeners: 32\nBitrate: 0 kbps|The live recitation channel.",
                trackInfo(open(Audio559093.class), 4));
        // Reading one byte blocks until the server is sending the stream, so the listener is
        // already counted when the screen asks for the status page.
        InputStream listener = new URL(server.baseUrl() + "stream/live.wav").openStream();
        try {
            listener.read();
            // Once a listener is counted, the stream's name is added under the item's title after
            // a blank line.
            assertEquals("Live Recitation\n\nlive.wav|Stream is online\nListeners: 1 (1 unique)\n"
                            + "Peak listeners: 1\nMaximum listeners: 32\nBitrate: 64 kbps|The live recitation channel.",
                    trackInfo(open(Audio559099.class), 4));
        } finally {
            // Closing the connection ends the live stream for this listener, so no counted
            // listener is left for later tests.
            listener.close();
        }
    }

    @Test
    public void aSecondRequestShowsItsOwnTrack() throws Exception {
        String[] first = {"Surah Al-Fatihah|The opening chapter, recited slowly for practice.",
                "Surah An-Nas|Recitation for beginners."};
        InputStream listener = new URL(server.baseUrl() + "stream/live.wav").openStream();
        try {
            listener.read();
            for (int i = 0; i < SCREENS.size(); i++) {
                Activity activity = open(SCREENS.get(i));
                assertEquals(first[i], trackInfo(activity, 0));
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                assertEquals("Live Recitation\n\nlive.wav|Stream is online\nListeners: 1 (1 unique)\n"
                                + "Peak listeners: 1\nMaximum listeners: 32\nBitrate: 64 kbps|The live recitation channel.",
                        trackInfo(activity, 4));
            }
        } finally {
            listener.close();
        }
    }

    @Test
    public void liveStreamWithItsServerStoppedShowsNoStatusAndIsNotAskedAgain() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // The port is kept so the restarted server answers at the same base URL the screen
            // already uses.
            int port = new URL(server.baseUrl()).getPort();
            server.stop();
            // With the server stopped, the status cannot be read, so only the title and
            // description rows show.
            assertEquals("Live Recitation|The live recitation channel.", trackInfo(activity, 4));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            server = new MediaServer(MEDIA, port);
            server.start();
            assertEquals("Live Recitation|The live recitation channel.", trackInfo(activity, 4));
            // The restarted server counts every request it gets, so 0 proves the second request
            // asked it for nothing.
            assertEquals(0, server.requestCount);
        }
    }

    @Test
    public void unreadableRemoteFileGivesTheToast() throws Exception {
        // addException makes the shadow retriever throw for this source, as a file it cannot read
        // would.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.baseUrl() + "lesson1.wav"),
                new IllegalArgumentException());
        Activity activity = open(Audio559099.class);
        chooseTrackInfo(activity, 1);
        // The progress must close on its own once the read fails; the toast is checked only after
        // that.
        assertTrue(host.settle(10000, () -> !progressShowing()));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // the other screen shows what the item itself says
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.baseUrl() + "lecture.wav"),
                new IllegalArgumentException());
        assertEquals("Tajwid Lecture|A lecture on the rules of tajwid.", trackInfo(open(Audio559093.class), 3));
    }

    @Test
    public void missingAssetClosesTheProgressWithItsToast() throws Exception {
        // a saved playlist that names a file the app no longer bundles
        try (OutputStream out = host.app.openFileOutput("Audio559099_playlist.json", 0)) {
            // The saved playlist has one ASSET track, and open below expects exactly one item
            // instead of the usual 5. The timestamp is the current time.
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"Audio559099/playlist_1\","
                    + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[{\"path\":\"gone.wav\","
                    + "\"title\":\"Gone\",\"type\":\"ASSET\"}]}}").getBytes("UTF-8"));
        }
        Activity activity = open(Audio559099.class, 1);
        chooseTrackInfo(activity, 0);
        host.pump();
        assertFalse(progressShowing());
        assertEquals(activity.getString(R.string.error_finding_file, "gone.wav"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // the task waits in the queue until the test runs it
            List<Runnable> queued = new ArrayList<>();
            // Each task the screen starts is stored in queued instead of run, so the progress can
            // be cancelled while the task is still waiting.
            ShadowPausedAsyncTask.overrideExecutor(queued::add);
            chooseTrackInfo(activity, 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            host.pump();
            assertFalse(progress.isShowing());
            assertFalse(progressShowing());
            // AsyncTask hands its executor its FutureTask, which is why the queued Runnable can be
            // cast to Future and checked for cancellation.
            assertTrue(((Future<?>) queued.get(0)).isCancelled());
            // Running the cancelled task anyway must not open a new dialog, so the latest dialog
            // must still be the cancelled progress.
            queued.get(0).run();
            host.pump();
            assertTrue(ShadowDialog.getLatestDialog() == progress);
            // The executor is restored on each pass, so the next screen's setup runs its tasks
            // normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    @Test
    public void statusPageRules() {
        // Fields are read in order: current listeners, server status, peak, maximum, unique
        // listeners, bitrate, then the song title. The title takes the rest of the body, commas
        // included, so "A, B" stays whole.
        StreamMetadata info = StreamMetadata.parse("<html><body>2,1,5,32,3,128,A, B</body></html>");
        assertEquals("2 1 5 32 3 128 A, B", info.currentListeners + " " + info.serverStatus + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
        // An empty seventh field gives an empty title, not null.
        assertEquals("", StreamMetadata.parse("<html><body>0,0,0,32,0,0,</body></html>").getSongTitle());
        // Six fields, with no title field at all, make parse give null, as do a first field that
        // is not a number and an empty page.
        assertNull(StreamMetadata.parse("<html><body>2,1,5,32,3,128</body></html>"));
        assertNull(StreamMetadata.parse("<html><body>ICY 200 OK,1,5,32,3,128,A</body></html>"));
        assertNull(StreamMetadata.parse(""));
    }

    private Activity open(Class<? extends Activity> screen) throws Exception {
        return open(screen, 5);
    }

    /**
     * tracks is the item count the list must reach before the screen counts as loaded. The default
     * of 5 is the count for a screen with no saved playlist.
     */
    private Activity open(Class<? extends Activity> screen, int tracks) throws Exception {
        // The screen is launched as it would be from the launcher, with MAIN and LAUNCHER.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, screen.getName());
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(host.settle(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks));
        return activity;
    }

    /**
     * The key is built the same way as setUp's descriptor transform builds it, "asset@" plus the
     * asset's start offset in the package. That way, tags stored under it are the ones the
     * screen's retriever finds.
     */
    private DataSource asset(String name) throws Exception {
        try (AssetFileDescriptor file = host.app.getAssets().openFd("audio/" + name)) {
            return DataSource.toDataSource("asset@" + file.getStartOffset());
        }
    }

    /**
     * Gives the file the title, artist, album and year tags that are not null.
     */
    private static void tag(DataSource file, String... tags) {
        // The tags are taken positionally in this order, so fewer than four arguments throw
        // ArrayIndexOutOfBoundsException. A null leaves that key without a value.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            if (tags[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(file, keys[i], tags[i]);
            }
        }
    }

    /**
     * Looks at every dialog shown so far, not just the latest, so a progress hidden behind a later
     * dialog still counts.
     */
    private static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses "Track info" in the track's context menu: the progress dialog shows at once.
     */
    private static void chooseTrackInfo(Activity activity, int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((AudioListAdapter.ContextMenuListener) activity).onCreateItemContextMenu(menu, track);
        // If several items have group 6, the last one wins. The item is chosen by group id, not by
        // its position in the menu.
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                trackInfo = menu.getItem(i);
            }
        }
        assertTrue(activity.onContextItemSelected(trackInfo));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress must already be showing when the selection returns, before any background
        // work runs.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    /**
     * Chooses "Track info" and waits for the info dialog, with the progress closed; gives its
     * shown fields, split by "|".
     */
    private String trackInfo(Activity activity, int track) throws Exception {
        chooseTrackInfo(activity, track);
        // The test waits until the latest dialog is no longer a progress and is showing, so an
        // info dialog that opens while a progress still shows is not yet read.
        assertTrue(host.settle(10000, () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(progressShowing());
        StringBuilder shown = new StringBuilder();
        for (int id : FIELDS) {
            TextView field = info.findViewById(id);
            // Hidden fields are skipped, so a track with no album tag gives
            // "Title|Artist|Year|Description", without an empty part.
            if (field.getVisibility() == View.VISIBLE) {
                shown.append(shown.length() > 0 ? "|" : "").append(field.getText());
            }
        }
        return shown.toString();
    }
}
