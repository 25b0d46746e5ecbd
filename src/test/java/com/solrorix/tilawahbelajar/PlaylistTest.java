/*
 * Drives both playlist screens and their playlist managers under Robolectric against a local media
 * server. Every broadcast the managers send is recorded as ACTION or ACTION:STATUS, and the tests
 * wait for those events to learn when loading, expanding or saving has finished. Each test
 * launches a screen and lets ServiceHost pump the started services and the main thread. It then
 * checks the shown rows, the refresh spinner, the saved JSON file and the status each manager
 * stores. restart closes a screen and builds a new host, as a new process would, and age rewrites
 * the file's timestamp to cross the one-day limit. The last tests call the managers directly and
 * expand M3U lists served by a second server.
 */
package com.solrorix.tilawahbelajar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The playlists of both screens as a user meets them (fixed list, expanding list, its saved file,
 * refresh, kept modes), the playlist managers' outcomes and the M3U rules of the builder.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the expanding screen's saved playlist in the app's files folder; tests check, age,
     * replace and turn it into a pipe here.
     */
    private static final String FILE = "Audio559099_playlist.json";
    /**
     * Action prefixes of the two managers: the recorder listens for their broadcast.NAME actions,
     * and requests are sent to their action.NAME.
     */
    private static final String P93 = "com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.";
    private static final String P99 = "com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.";
    /**
     * Prefix of the extras both managers read, and of the STATUS extra on their broadcasts.
     */
    private static final String EXTRA = "com.solrorix.tilawahbelajar.PlaylistManager.extra.";
    /**
     * Titles the expanding screen shows once its list has been expanded from the media server.
     */
    private static final List<String> EXPANDED = Arrays.asList("Surah An-Nas", "Lesson 1: Makharij",
            "Lesson 2: Mad and Qasr", "Lesson 3: Waqf", "Live Recitation");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MediaServer server;
    private ServiceHost host;
    private ActivityController<? extends Activity> screen;
    // the managers' broadcasts as ACTION or ACTION:STATUS, in order
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The greedy .* drops everything up to the last dot, so action broadcast.ERROR with
            // status ERROR_EXPANDING is stored as ERROR:ERROR_EXPANDING.
            events.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Reset before the host exists, so this test's recorder and screens share a fresh
        // LocalBroadcastManager.
        ServiceHost.newBroadcastManager();
        host = new ServiceHost();
        // serve also stores the server's base URL in preferences, which is why expanded tracks
        // resolve to server.baseUrl() plus their file name.
        server = host.serve(new File("stubs/media"));
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only if every category an intent carries is in the filter, so
        // broadcasts tagged with the default category still reach the recorder; untagged ones
        // match regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : new String[]{P93, P99}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The screen is closed before the host's services are destroyed, so its closing work still
        // finds them running.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        host.destroy();
        server.stop();
    }

    @Test
    public void fixedScreenShowsAllItsTracksAtOnce() {
        Activity activity = launch(Audio559093.class);
        assertEquals(Arrays.asList("Surah Al-Fatihah", "Surah Al-Ikhlas", "Surah Al-Falaq", "Tajwid Lecture",
                "Live Recitation"), titles(activity));
    }

    @Test
    public void expandingScreenSavesItsListAndShowsItFromTheFileWithinADay() throws Exception {
        Activity activity = launch(Audio559099.class);
        // With no saved file, the first launch reports NOT_FOUND, then expands from the server and
        // saves the result.
        await("PLAYLIST_NOT_LOADED:NOT_FOUND");
        await("PLAYLIST_SAVED");
        assertEquals(EXPANDED, titles(activity));
        assertEquals(server.baseUrl() + "lesson2.wav", item(activity, 2).path);
        assertTrue(new File(host.app.getFilesDir(), FILE).isFile());

        restart();
        // The request count taken here proves the second launch shows the saved file without
        // asking the server.
        int requests = server.requestCount;
        activity = launch(Audio559099.class);
        await("PLAYLIST_LOADED");
        assertEquals(EXPANDED, titles(activity));
        assertTrue(item(activity, 4).trackType.isLiveStream());
        // The screen saves again after loading, and that save is awaited before the count is
        // compared.
        await("PLAYLIST_SAVED");
        assertEquals(requests, server.requestCount);
    }

    @Test
    public void refreshExpandsAgainWithItsSpinnerRunningUntilExpanded() throws Exception {
        Activity activity = launch(Audio559099.class);
        await("PLAYLIST_SAVED");
        // Throttled so the expansion is still running while the spinner and the EXPANDING status
        // are checked.
        server.bytesPerSecond = 50;
        int requests = server.requestCount;
        MenuItem refresh = refreshItem(activity);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // A new request shows the refresh has reached the server before the status is read.
        assertTrue(host.settle(10000, () -> server.requestCount > requests));
        assertEquals(PlaylistStatus.EXPANDING, Audio559099_PlaylistManager.readStatus(activity));
        assertTrue(refresh.isActionViewExpanded());
        await("PLAYLIST_EXPANDED");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED, titles(activity));
    }

    @Test
    public void refreshWithTheServerStoppedStopsTheSpinner() throws Exception {
        Activity activity = launch(Audio559099.class);
        await("PLAYLIST_SAVED");
        // With the server gone, the expansion fails, the spinner must stop and the rows from
        // before must stay.
        server.stop();
        MenuItem refresh = refreshItem(activity);
        activity.onOptionsItemSelected(refresh);
        await("ERROR:ERROR_EXPANDING");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED, titles(activity));
    }

    @Test
    public void shuffleAndRepeatChoicesSurviveARestart() throws Exception {
        for (Class<? extends Activity> cls : Arrays.asList(Audio559093.class, Audio559099.class)) {
            Activity activity = launch(cls);
            // The expanding screen saves after it starts; waiting for that save keeps it from
            // overlapping the menu choices and the restart.
            awaitSaved(cls);
            activity.onOptionsItemSelected(menuItem(activity, R.id.shuffle_mode_on));
            activity.onOptionsItemSelected(menuItem(activity, R.id.repeat_mode_single));
            restart();
            activity = launch(cls);
            awaitSaved(cls);
            assertTrue(cls.getSimpleName(), menuItem(activity, R.id.shuffle_mode_on).isChecked());
            assertTrue(cls.getSimpleName(), menuItem(activity, R.id.repeat_mode_single).isChecked());
            restart();
        }
    }

    @Test
    public void fileUnderADayOldIsShownAndAnOlderOneExpandedAgain() throws Exception {
        // One asset track under the expanding screen's id, so a row titled Old track can only have
        // come from the file.
        Playlist old = new Playlist.PlaylistBuilder("Audio559099/playlist_1", null).addTracks(
                new String[]{"old.wav"}, new String[]{"Old track"}, new String[]{""}, new String[]{"asset"}).build();
        new Playlist.PlaylistFile(old).save(host.app, FILE);
        // At 23 hours the file is within a day, so it is shown and the server gets no request.
        age(FILE, 23);
        Activity activity = launch(Audio559099.class);
        await("PLAYLIST_LOADED");
        assertEquals(Arrays.asList("Old track"), titles(activity));
        assertEquals(0, server.requestCount);
        await("PLAYLIST_SAVED");

        restart();
        // Aged after restart, because the save made on closing writes a new timestamp; at 25 hours
        // the file is past a day, so the load reports STALE and the screen expands again.
        age(FILE, 25);
        activity = launch(Audio559099.class);
        await("PLAYLIST_NOT_LOADED:STALE");
        await("PLAYLIST_EXPANDED");
        assertEquals(EXPANDED, titles(activity));
    }

    @Test
    public void cancelStopsAnExpansionOrALoadUnderWay() throws Exception {
        // At 20 bytes per second the first expansion stays under way long enough to cancel it.
        server.bytesPerSecond = 20;
        Activity activity = launch(Audio559099.class);
        assertTrue(host.settle(10000, () -> server.requestCount > 0));
        host.app.startService(new Intent(P99 + "action.CANCEL", null, host.app, Audio559099_PlaylistManager.class));
        await("ERROR:CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio559099_PlaylistManager.readStatus(activity));
        // A cancelled expansion leaves no saved file.
        assertFalse(new File(host.app.getFilesDir(), FILE).exists());

        // the file is a pipe, so the load waits for what the test writes into it
        restart();
        File pipe = new File(host.app.getFilesDir(), FILE);
        // mkfifo comes from the host system; opening the pipe for reading blocks until a writer
        // opens it, which holds the manager in LOADING.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        activity = launch(Audio559099.class);
        assertTrue(host.settle(10000, () -> Audio559099_PlaylistManager.readStatus(host.app) == PlaylistStatus.LOADING));
        host.app.startService(new Intent(P99 + "action.CANCEL", null, host.app, Audio559099_PlaylistManager.class));
        // Delivers the cancel request while the load is still blocked on the pipe.
        host.pump();
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            // Writing and closing lets the read finish, yet the outcome must be CANCELLED_LOADING
            // rather than a result of this content, and no rows may appear.
            out.write("{\"timestamp\":0}".getBytes(StandardCharsets.UTF_8));
        }
        await("ERROR:CANCELLED_LOADING");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio559099_PlaylistManager.readStatus(activity));
        assertTrue(titles(activity).isEmpty());
    }

    @Test
    public void managersStoreEachOutcomeWhereTheirStatusIsRead() throws Exception {
        for (String prefix : new String[]{P93, P99}) {
            Class<?> manager = prefix.equals(P93) ? Audio559093_PlaylistManager.class : Audio559099_PlaylistManager.class;
            // Each manager gets its own file, so both loops start with no file present.
            String file = manager.getSimpleName() + ".json";
            request(manager, prefix, "LOAD", file, "PLAYLIST_NOT_LOADED:NOT_FOUND", PlaylistStatus.NOT_FOUND);
            Files.write(new File(host.app.getFilesDir(), file).toPath(), "not json".getBytes(StandardCharsets.UTF_8));
            // Text that is not JSON is a load error.
            request(manager, prefix, "LOAD", file, "PLAYLIST_NOT_LOADED:ERROR_LOADING", PlaylistStatus.ERROR_LOADING);
            Files.write(new File(host.app.getFilesDir(), file).toPath(),
                    ("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{}}").getBytes(StandardCharsets.UTF_8));
            // Valid JSON with a current timestamp but an empty playlist object is also a load
            // error, not a fresh list.
            request(manager, prefix, "LOAD", file, "PLAYLIST_NOT_LOADED:ERROR_LOADING", PlaylistStatus.ERROR_LOADING);

            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
            builder.objectId = "list";
            // Both managers get the same list, so whichever one is being tested can expand it.
            Audio559093_PlaylistManager.setCurrentPlaylist(builder.build());
            Audio559099_PlaylistManager.setCurrentPlaylist(builder.build());
            // Expanding with a file name and SAVE_AFTER_EXPANDING saves the list, and the next
            // load finds it FRESH.
            request(manager, prefix, "EXPAND", file, "PLAYLIST_SAVED", PlaylistStatus.SAVED);
            request(manager, prefix, "LOAD", file, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
            // An empty file name expands without saving, and a save to an empty file name fails.
            request(manager, prefix, "EXPAND", "", "PLAYLIST_EXPANDED", PlaylistStatus.EXPANDED);
            request(manager, prefix, "SAVE", "", "ERROR:ERROR_SAVING", PlaylistStatus.ERROR_SAVING);
            age(file, 25);
            request(manager, prefix, "LOAD", file, "PLAYLIST_NOT_LOADED:STALE", PlaylistStatus.STALE);
            // Points the list at a folder the server lacks, so the expansion fails.
            builder.baseUri = server.baseUrl() + "missing/";
            Audio559093_PlaylistManager.setCurrentPlaylist(builder.build());
            Audio559099_PlaylistManager.setCurrentPlaylist(builder.build());
            request(manager, prefix, "EXPAND", file, "ERROR:ERROR_EXPANDING", PlaylistStatus.ERROR_EXPANDING);
        }
    }

    @Test
    public void m3uEntriesExpandIntoTracksResolvedAgainstTheirList() throws Exception {
        File root = folder.newFolder();
        new File(root, "lists").mkdir();
        // After the header, the list holds an entry titled by #EXTINF, a blank line, a comment, an
        // entry one folder up and an absolute address.
        Files.write(new File(root, "lists/mix.m3u").toPath(), ("#EXTM3U\n#EXTINF:61,Named Track\nsub/a.wav\n\n"
                + "# a comment\n../b.wav\nhttp://elsewhere.invalid/c.wav\n").getBytes(StandardCharsets.UTF_8));
        MediaServer lists = new MediaServer(root, 0);
        lists.start();
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
            builder.baseUri = lists.baseUrl();
            Playlist playlist = builder.addTracks(new String[]{"lists/mix.m3u", "d.wav"}, new String[]{"Mix", "D"},
                    new String[]{"From the mix", "Dee"}, new String[]{"playlist", "remote"}).build();
            // Three tracks come from the M3U plus d.wav; the header, blank line and comment add
            // none.
            assertEquals(4, playlist.size());
            // Each pair is the path below the base URL (null where the absolute address is kept as
            // written) and the title. #EXTINF names a.wav, the others fall back to their file
            // name, and D keeps its own. Relative entries resolve against the list's folder, so
            // sub/a.wav becomes lists/sub/a.wav and ../b.wav becomes b.wav.
            String[][] expected = {{"lists/sub/a.wav", "Named Track"}, {"b.wav", "b.wav"}, {null, "c.wav"}, {"d.wav", "D"}};
            for (int i = 0; i < expected.length; i++) {
                AudioItem item = playlist.getItem(i);
                assertEquals(expected[i][0] != null ? lists.baseUrl() + expected[i][0] : "http://elsewhere.invalid/c.wav", item.path);
                assertEquals(expected[i][1], item.title);
                // Tracks from the M3U take the description of the entry that named the list.
                assertEquals(i < 3 ? "From the mix" : "Dee", item.description);
                assertTrue(item.isRemote());
            }

            builder = new Playlist.PlaylistBuilder("id", "title");
            builder.baseUri = lists.baseUrl();
            // A list the server does not have makes build return null.
            assertNull(builder.addTracks(new String[]{"missing.m3u"}, new String[]{"M"}, new String[]{""},
                    new String[]{"playlist"}).build());
        } finally {
            lists.stop();
        }
    }

    private void request(Class<?> manager, String prefix, String action, String file, String event,
                         PlaylistStatus status) throws Exception {
        // Both managers get the expanding screen's track arrays, so every EXPAND request builds
        // the same tracks.
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio559099_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio559099_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio559099_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio559099_track_types);
        host.app.startService(intent);
        await(event);
        // The two managers expose their stored status through differently named methods.
        assertEquals(status, prefix.equals(P93) ? Audio559093_PlaylistManager.getStoredStatus(host.app)
                : Audio559099_PlaylistManager.readStatus(host.app));
    }

    private Activity launch(Class<? extends Activity> cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app.getPackageName(), cls.getName());
        // setup takes the screen through create, start and resume; the controller is kept so
        // tearDown and restart can close it.
        screen = Robolectric.buildActivity(cls, intent).setup();
        return screen.get();
    }

    /**
     * Closes the screen, lets the expanding screen's save on closing finish, and lets the app's
     * services go.
     */
    private void restart() throws InterruptedException {
        boolean saves = screen.get() instanceof Audio559099;
        screen.pause().stop().destroy();
        screen = null;
        if (saves) {
            // Cleared first, so an earlier PLAYLIST_SAVED cannot satisfy the wait for the save
            // made on closing.
            events.clear();
            assertTrue(host.settle(10000, () -> events.contains("PLAYLIST_SAVED") || events.contains("ERROR:ERROR_SAVING")));
        }
        host.destroy();
        host = new ServiceHost();
        // Cleared again, so the next launch's awaits see only its own broadcasts.
        events.clear();
    }

    private void awaitSaved(Class<? extends Activity> cls) throws InterruptedException {
        if (cls == Audio559099.class) {
            await("PLAYLIST_SAVED");
        }
    }

    private void await(String event) throws InterruptedException {
        assertTrue("no " + event + " in " + events, host.settle(10000, () -> events.contains(event)));
        // Removes the match and everything before it, so waiting twice for the same event needs
        // two broadcasts.
        events.subList(0, events.indexOf(event) + 1).clear();
    }

    /**
     * Sets the saved time of a playlist file to the given number of hours ago.
     */
    private void age(String file, int hours) throws Exception {
        File path = new File(host.app.getFilesDir(), file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8));
        // For 25 hours the timestamp becomes now minus 90,000,000 ms; only that field is replaced
        // and the rest of the JSON is kept.
        json.put("timestamp", System.currentTimeMillis() - hours * 3600000L);
        Files.write(path.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> titles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView creates its rows only on layout; 1080 by up to 4000 pixels lays out these
        // short lists, and only laid-out rows are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static AudioItem item(Activity activity, int index) {
        // Reads the adapter's item directly, with no layout needed.
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static MenuItem refreshItem(Activity activity) {
        return menuItem(activity, R.id.refresh);
    }
}
