/*
 * Each test builds a service host with a media server on stubs/media and launches Audio559099 or
 * Audio559093. It drives track rows through their context menu groups, then polls the cache
 * service's items and the files on disk until a state is reached or a timeout fails the test.
 * Messages from the cache's ERROR broadcasts are collected in errors. restart waits for worker
 * threads and any pending map save, then builds a new host, so the map is read back from disk.
 * mapRules checks AudioCacheMap directly without a screen.
 */
package com.solrorix.tilawahbelajar;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache as a user meets it on the two screens (context menu groups 11-19) with the
 * stand-in media server, and the rules of the cache map and the downloader's failure paths.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The name under which the cache service registers its map, which the saver writes and
     * AudioCacheLoader.read reads back. tearDown and restart clear the registration so no map
     * outlives its host.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The extra of an ERROR broadcast that holds its message.
     */
    private static final String EXTRA_FILE = "com.solrorix.tilawahbelajar.extra.FILE";
    private MediaServer server;
    private ServiceHost host;
    private ActivityController<? extends Activity> screen;
    // the cache service's ERROR broadcasts that carry a message
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ServiceHost.newBroadcastManager();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost();
        server = host.serve(new File("stubs/media"));
        // The filter also lists CATEGORY_DEFAULT, because IntentFilter rejects an intent that
        // carries a category the filter lacks.
        IntentFilter filter = new IntentFilter("com.solrorix.tilawahbelajar.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts with an empty message are left out, so errors.size() counts only the
                // failures that said why.
                if (intent.getStringExtra(EXTRA_FILE).length() > 0) {
                    errors.add(intent.getStringExtra(EXTRA_FILE));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        // screen is null when a test never launched one, as in mapRules.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        host.destroy();
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    /**
     * Starts the screen as its launcher entry would, and fails unless its list shows the five stub
     * tracks within 10 seconds.
     */
    private <T extends Activity> T launch(Class<T> type) throws Exception {
        screen = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, type.getName())).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertTrue(host.settle(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5));
        return type.cast(screen.get());
    }

    /**
     * Ends the screen and the services as the end of the app's process does: what their workers
     * had begun and the save the cache service starts on its way out finish. Then opens the screen
     * again.
     */
    private <T extends Activity> T restart(Class<T> type) throws Exception {
        screen.pause().stop().destroy();
        screen = null;
        host.destroy();
        // Destroying the host may have asked the saver to start, which shows among the started
        // services.
        boolean saving = shadowOf(host.app).getAllStartedServices().stream()
                .anyMatch(intent -> intent.getComponent().getClassName().equals(AudioCacheSaver.class.getName()));
        // Waits until no IntentService worker is running and, when a save was started, until the
        // saver has stopped itself, so the map file is complete.
        assertTrue(host.settle(5000, () -> workersIdle()
                && (!saving || shadowOf(host.service(AudioCacheSaver.class)).isStoppedBySelf())));
        // Destroyed again so that the saver, started after the first destroy, ends too.
        host.destroy();
        AudioCacheService.registerCache(CACHE_FILE, null);
        // The new host starts with no registered map, so the screen loads it from disk as on a
        // fresh start.
        host = new ServiceHost();
        return launch(type);
    }

    /**
     * IntentService names its worker thread "IntentService[" plus the service name, and a worker
     * waiting for work is not RUNNABLE, so it counts as idle.
     */
    private static boolean workersIdle() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("IntentService[") && thread.getState() == Thread.State.RUNNABLE) {
                return false;
            }
        }
        return true;
    }

    /** The screen's context menu entry of the group for the track, or null when not offered. */
    private static MenuItem entry(Activity screen, int index, int group) {
        // A fresh menu is built on each call. The cast fails for a screen that is not an
        // AudioListAdapter.ContextMenuListener, and the first item of the group wins.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((AudioListAdapter.ContextMenuListener) screen).onCreateItemContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void choose(Activity screen, int index, int group) {
        MenuItem item = entry(screen, index, group);
        assertNotNull("menu group " + group, item);
        // The screen must return true, meaning it handled the entry.
        assertTrue(screen.onContextItemSelected(item));
    }

    /**
     * Cache keys are the tracks' remote addresses on the media server.
     */
    private String track(String name) {
        return server.baseUrl() + name;
    }

    /**
     * Fetched from the current host on each call, so it follows the new host after restart.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private boolean settleStatus(String key, CacheItem.CacheState status) throws InterruptedException {
        return host.settle(10000, () -> cache().getItem(key).status == status);
    }

    private void assertDownloaded(String name) throws Exception {
        CacheItem item = cache().getItem(track(name));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertTrue(item.keep);
        // The cached file must match the stub file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media", name).toPath()),
                Files.readAllBytes(new File(item.path).toPath()));
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Two downloads from group 12, one after the other, both end DOWNLOADED and kept, with no
     * download notification left. After restart both remain, group 12 is gone for the first track
     * and group 19 is offered for the second.
     */
    @Test
    public void twoDownloadsOneAfterTheOtherStayMarkedAfterRestart() throws Exception {
        Audio559099 player = launch(Audio559099.class);
        choose(player, 1, 12);
        assertTrue(settleStatus(track("lesson1.wav"), CacheItem.CacheState.DOWNLOADED));
        choose(player, 2, 12);
        assertTrue(settleStatus(track("lesson2.wav"), CacheItem.CacheState.DOWNLOADED));
        assertDownloaded("lesson1.wav");
        assertDownloaded("lesson2.wav");
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

        player = restart(Audio559099.class);
        assertTrue(settleStatus(track("lesson2.wav"), CacheItem.CacheState.DOWNLOADED));
        assertDownloaded("lesson1.wav");
        assertDownloaded("lesson2.wav");
        assertNull(entry(player, 1, 12));
        assertNotNull(entry(player, 2, 19));
    }

    /**
     * The save asked for at the end of the first download races the second download, so both are
     * run by hand in a fixed order.
     */
    @Test
    public void aDownloadEndingWhileTheMapIsBeingSavedIsSavedAfter() throws Exception {
        Audio559099 player = launch(Audio559099.class);
        choose(player, 1, 12);
        assertTrue(settleStatus(track("lesson1.wav"), CacheItem.CacheState.DOWNLOADED));
        // The services get their intents here, with the main thread held: the second download
        // ends, then the save asked for at the end of the first writes the map, and the main
        // thread hears of the two in that order.
        Intent save = shadowOf(host.app).getNextStartedService();
        // The first pending start is the save requested when the first download ended.
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        choose(player, 2, 12);
        // The download intent goes straight to FileDownloader with an arbitrary start id, and its
        // worker runs while the main thread is not pumped.
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 101);
        File second = new File(cache().getFilePath(track("lesson2.wav")));
        awaitWorkers(second::exists);
        // The save runs after the second file exists but before the main thread has heard that
        // download end, so the disk still shows QUEUED.
        saver.onStartCommand(save, 0, 102);
        awaitWorkers(() -> shadowOf(saver).isStoppedBySelf());
        assertEquals(CacheItem.CacheState.QUEUED, savedStatus(track("lesson2.wav")));
        // Pumping lets the main thread take the end of the download, which marks it DOWNLOADED and
        // leads to a later save holding that status.
        host.pump();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(track("lesson2.wav")).status);
        assertTrue(host.settle(5000, () -> savedStatus(track("lesson2.wav")) == CacheItem.CacheState.DOWNLOADED));
    }

    /** The status the cache file on disk holds for the key, or null while it can't be read. */
    private CacheItem.CacheState savedStatus(String key) {
        // AudioCacheLoader.read fails on a file still being written, and returning null lets
        // settle keep polling.
        try {
            return AudioCacheLoader.read(host.app.getFileStreamPath(CACHE_FILE)).getItem(key).status;
        } catch (Exception e) {
            return null;
        }
    }

    /** Waits, with the main thread's queue held, until done holds and the workers are idle. */
    private static void awaitWorkers(BooleanSupplier done) throws InterruptedException {
        // Sleeps on the real clock without pumping the main looper, polling every 20 ms for up to
        // 10 seconds; at the end only done is asserted.
        long end = System.currentTimeMillis() + 10000;
        while (!(done.getAsBoolean() && workersIdle()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Group 11 both downloads and plays, and playback must come from the downloaded file rather
     * than the stream, at track index 3.
     */
    @Test
    public void playAndDownloadPlaysTheTrackOnceItsFileIsThere() throws Exception {
        Audio559093 player = launch(Audio559093.class);
        choose(player, 3, 11);
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.settle(10000, audio::isPlaying));
        assertDownloaded("lecture.wav");
        assertFalse(audio.isStreaming());
        assertEquals(3, audio.getPlaylist().getCurrentIndex());
    }

    /**
     * Throttling to 2000 bytes a second keeps the download running long enough for group 13 to
     * cancel it midway. Neither the file nor its ".part" copy may remain, and group 12 must be
     * offered again.
     */
    @Test
    public void cancelDuringSlowDownloadLeavesNoFile() throws Exception {
        Audio559099 player = launch(Audio559099.class);
        server.bytesPerSecond = 2000;
        String key = track("lesson1.wav");
        choose(player, 1, 12);
        assertTrue(host.settle(5000, () -> cache().getItem(key).status == CacheItem.CacheState.DOWNLOADING
                && shadowOf(notifications()).getNotification(R.id.audio_download_notification) != null));
        choose(player, 1, 13);
        assertTrue(settleStatus(key, CacheItem.CacheState.CANCELLED));
        String path = cache().getFilePath(key);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertNotNull(entry(player, 1, 12));
    }

    /**
     * Group 19 deletes the downloaded file and clears keep, and group 12 is offered again.
     */
    @Test
    public void deleteRemovesTheFile() throws Exception {
        Audio559099 player = launch(Audio559099.class);
        String key = track("lesson1.wav");
        choose(player, 1, 12);
        assertTrue(settleStatus(key, CacheItem.CacheState.DOWNLOADED));
        String path = cache().getFilePath(key);
        choose(player, 1, 19);
        assertTrue(host.settle(5000, () -> !new File(path).exists() && !cache().getItem(key).keep));
        assertNotNull(entry(player, 1, 12));
    }

    /**
     * With the server stopped, the download ends in ERROR with nothing at the save path and
     * exactly one error message.
     */
    @Test
    public void downloadWithTheServerStoppedEndsInError() throws Exception {
        Audio559099 player = launch(Audio559099.class);
        server.stop();
        choose(player, 2, 12);
        assertTrue(settleStatus(track("lesson2.wav"), CacheItem.CacheState.ERROR));
        assertFalse(new File(cache().getSavePath(track("lesson2.wav"))).exists());
        assertEquals(1, errors.size());
        assertNotNull(entry(player, 2, 12));
    }

    /**
     * Group 14 plays, idleFor moves the main looper's clock 1200 ms ahead, and group 17 stores the
     * position in the cache item.
     */
    @Test
    public void theCacheKeepsTheListeningPosition() throws Exception {
        Audio559099 player = launch(Audio559099.class);
        AudioService audio = host.service(AudioService.class);
        String key = track("lesson1.wav");
        choose(player, 1, 14);
        assertTrue(host.settle(10000, audio::isPlaying));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        choose(player, 1, 17);
        host.pump();
        int position = cache().getItem(key).progress;
        assertTrue(String.valueOf(position), position >= 1200);
        // A position of 1200 ms shows as "0:01", since the 200 ms are dropped.
        assertEquals(player.getString(R.string.track_progress, "0:01"), AppLauncher.rowDetail(player, 1));

        choose(player, 1, 14);
        assertTrue(host.settle(10000, audio::isPlaying));
        assertTrue(audio.getCurrentPosition() >= position);
        // Group 18 resets the stored position to 0 and is then no longer offered.
        choose(player, 1, 18);
        assertEquals(0, cache().getItem(key).progress);
        assertNull(entry(player, 1, 18));
    }

    /**
     * A map in the per-screen file Audio559093_cache.dat, holding a 1500 ms position for the
     * lecture, is merged into the shared map on launch and the file is deleted. After restart the
     * position comes from the saved shared map, and group 18 is offered because the position is
     * not zero.
     */
    @Test
    public void anOlderScreenFileIsMergedAndDeletedAndTheMapLoadedOnTheNextStart() throws Exception {
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setProgress(track("lecture.wav"), 1500);
        File oldFile = host.app.getFileStreamPath("Audio559093_cache.dat");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(oldFile))) {
            out.writeObject(old);
        }
        launch(Audio559093.class);
        assertTrue(host.settle(5000, () -> !oldFile.exists() && cache().getItem(track("lecture.wav")).progress == 1500));

        Audio559093 player = restart(Audio559093.class);
        assertTrue(host.settle(5000, () -> cache().getItem(track("lecture.wav")).progress == 1500));
        assertFalse(oldFile.exists());
        assertNotNull(entry(player, 3, 18));
    }

    @Test
    public void withoutAConnectionNothingIsQueued() throws Exception {
        Audio559099 player = launch(Audio559099.class);
        // A null active network means there is no connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int requests = server.requestCount;
        choose(player, 1, 12);
        host.pump();
        assertEquals(CacheItem.CacheState.NONE, cache().getItem(track("lesson1.wav")).status);
        // No request may reach the server.
        assertEquals(requests, server.requestCount);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    /**
     * download accepts both keys, yet each ends in ERROR with its message: the status line for a
     * missing file, and the content type when a page comes back instead of audio.
     */
    @Test
    public void serverErrorsEndInErrorWithTheirMessage() throws Exception {
        launch(Audio559099.class);
        // a missing file, and a page where a sound file was asked for
        String[][] cases = {{"missing.wav", "404 Not Found"}, {"7.html", "text/html"}};
        for (String[] failure : cases) {
            String key = track(failure[0]);
            assertTrue(cache().download(key));
            assertTrue(settleStatus(key, CacheItem.CacheState.ERROR));
            assertEquals(failure[1], errors.get(errors.size() - 1));
            assertFalse(new File(cache().getFilePath(key)).exists());
        }
        assertEquals(2, errors.size());
    }

    @Test
    public void mapRules() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        List<String> changes = new ArrayList<>();
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        String a = "http://host/a/talk.wav";
        String b = "http://host/b/talk.wav";
        // an unknown key reads as the empty item; a setter adds it
        assertFalse(map.hasItem(a));
        assertEquals("", map.getItem(a).remoteUrl);
        map.setStatus(a, CacheItem.CacheState.QUEUED);
        // Setting the same status twice raises only one event, as changes shows.
        map.setStatus(a, CacheItem.CacheState.QUEUED);
        assertTrue(map.hasItem(a));
        assertEquals("[" + a + " QUEUED]", changes.toString());
        // a file counts as cached while kept; the save path is the planned one until a path is set
        assertFalse(map.isCached(a));
        map.setKeep(a, true);
        assertTrue(map.isCached(a));
        assertEquals(map.buildFilePath(a), map.getSavePath(a));
        assertTrue(map.buildFilePath(a).startsWith(map.getDirectory()));
        assertTrue(map.buildFilePath(a).endsWith("_talk.wav"));
        // Two addresses with the same file name in different folders get different paths, which
        // differ in the part before "_talk.wav".
        assertNotEquals(map.buildFilePath(a), map.buildFilePath(b));
        // a previous map gives only the items this one lacks
        AudioCacheMap previous = new AudioCacheMap(4, null);
        previous.setProgress(a, 10);
        previous.setProgress(b, 20);
        map.setPrevious(previous);
        assertEquals(0, map.getItem(a).progress);
        // The missing item is taken as the same object, and a keeps its own progress of 0 over the
        // previous 10.
        assertSame(previous.getItem(b), map.getItem(b));
    }
}
