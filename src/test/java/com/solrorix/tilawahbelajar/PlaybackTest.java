/*
 * Drives both playlist screens the way a user would: row taps, strip buttons, menu items, seek bar
 * drags and context menus. Each test gets a fresh ServiceHost and AudioService, serves a media
 * folder, and then opens screens with open(). After each action, pump() or settle() on the host
 * runs pending work before the test asserts on service state and visible views. The clock moves
 * only when wait() idles the main looper, so the test decides exactly when time passes.
 */
package com.solrorix.tilawahbelajar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as a user drives it: taps on the list, the strip's buttons and the options menu of
 * each screen, with the service playing through the device's player and the stand-in media server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Served by most tests; the missing-file test copies it into a temporary folder without one
     * file.
     */
    private static final File MEDIA = new File("stubs/media");
    /**
     * Set by serve and stopped in tearDown, so every test must call serve before it can finish
     * cleanly.
     */
    private MediaServer server;
    private ServiceHost host;
    private AudioService service;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        ServiceHost.newBroadcastManager();
        host = new ServiceHost();
        // The service is taken before any screen opens, so all screens in a test share this one
        // instance.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(File media) throws Exception {
        server = host.serve(media);
    }

    private Activity open(Class<? extends Activity> screen) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app.getPackageName(), screen.getName());
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The test fails if five rows don't appear within 10000 ms.
        assertTrue(host.settle(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5));
        return activity;
    }

    /** Taps the row of the track and waits until the service plays it. */
    private void tapTrack(Activity activity, int index) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView creates view holders only during layout, and
        // findViewHolderForAdapterPosition returns null for rows it has not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        // The result is not asserted because a tap on a track whose file is missing never reaches
        // playing; the callers check the state they expect.
        host.settle(5000, () -> service.isPlaying() && service.getPlaylist().isCurrentIndex(index));
    }

    /** Lets the clock run, as the player's time goes by. */
    private void wait(int millis) {
        // Advances the main looper's clock by millis and runs the callbacks that fall due, such as
        // the pause blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void menu(Activity activity, int id) {
        // Calls the activity's handler with the toolbar's item directly, instead of opening the
        // overflow menu.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
        host.pump();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row the list marks as current (its title in bold). */
    private static int currentRow(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Laid out again so every row has a view holder before the loop reads it.
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            // getTypeface can be null for a default-styled view, so the null check has to come
            // before getStyle.
            if (title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD) {
                return i;
            }
        }
        // -1 means no row is marked.
        return -1;
    }

    @Test
    public void tapOnSecondTrackPlaysItOnEachScreen() throws Exception {
        serve(MEDIA);
        for (Class<? extends Activity> screen : new Class[]{Audio559093.class, Audio559099.class}) {
            Activity activity = open(screen);
            tapTrack(activity, 1);
            String title = service.getPlaylist().getItem(1).title;
            // The screen's name is the failure message, so a failure tells which screen broke.
            assertEquals(screen.getSimpleName(), AudioService.PlaybackState.Playing, service.getState());
            assertEquals(title, service.getCurrentItem().title);
            assertEquals(title, text(activity, R.id.track_title));
            assertEquals("0:02", text(activity, R.id.time_total));
            // The clock has not moved since the tap, so the current time is still zero.
            assertEquals("0:00", text(activity, R.id.time_current));
            assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
            assertEquals(activity.getString(R.string.track_state_playing), AppLauncher.rowDetail(activity, 1));
        }
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTime() throws Exception {
        serve(MEDIA);
        Activity activity = open(Audio559093.class);
        tapTrack(activity, 1);
        click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
        assertEquals(activity.getString(R.string.track_state_paused), AppLauncher.rowDetail(activity, 1));
        // While paused, the current time toggles visibility every 500 ms: if it is visible now, it
        // is hidden after one wait(500) and visible again after a second.
        boolean before = shown(activity, R.id.time_current);
        wait(500);
        assertEquals(!before, shown(activity, R.id.time_current));
        wait(500);
        assertEquals(before, shown(activity, R.id.time_current));
        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        wait(500);
        // Once playing again the time stays visible, whatever phase the blink was in.
        assertTrue(shown(activity, R.id.time_current) && shown(activity, R.id.pause));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        serve(MEDIA);
        Activity activity = open(Audio559093.class);
        tapTrack(activity, 0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1000, 100);
        // The bar is 1000 px wide: the press lands at x=100, then the move and the release at
        // x=800, all at y=50, the bar's vertical middle.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float x = action == MotionEvent.ACTION_DOWN ? 100 : 800;
            // Arguments are downTime, eventTime, action, x, y and metaState.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 50, 0));
        }
        host.pump();
        // Only a position past 1000 ms is required, not an exact value.
        assertTrue(service.getCurrentPosition() > 1000);
        // The time label must agree with the bar's final progress after the drag.
        assertEquals(TimeFormatter.format(bar.getProgress()), text(activity, R.id.time_current));
    }

    @Test
    public void nextMovesToTheThirdTrack() throws Exception {
        serve(MEDIA);
        Activity activity = open(Audio559099.class);
        tapTrack(activity, 1);
        // Next from row 1 must reach index 2, and prev must then return to index 1.
        click(activity, R.id.next);
        assertTrue(host.settle(5000, () -> service.isPlaying()));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(2).title, text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertTrue(host.settle(5000, () -> service.isPlaying()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatAllFollowsTheLastTrackWithTheFirst() throws Exception {
        serve(MEDIA);
        Activity activity = open(Audio559093.class);
        tapTrack(activity, 4);
        // Running 100 ms past the track length ends the last track; with the starting repeat mode,
        // playback stops instead of moving on.
        wait(ServiceHost.TRACK_MILLIS + 100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        menu(activity, R.id.repeat_mode_all);
        tapTrack(activity, 4);
        wait(ServiceHost.TRACK_MILLIS + 100);
        // With repeat all, the end of track 4 is followed by track 0.
        assertTrue(host.settle(5000, () -> service.isPlaying()));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(0).title, text(activity, R.id.track_title));
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Called so the menu's checked state is refreshed before it is read.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void missingFileShowsAnErrorAndTheNextTapPlays() throws Exception {
        File media = temp.newFolder("media");
        for (File file : MEDIA.listFiles()) {
            // Every file except lecture.wav is copied, so the track that uses it cannot play; row
            // 3 is that track.
            if (!file.getName().equals("lecture.wav")) {
                Files.copy(file.toPath(), new File(media, file.getName()).toPath());
            }
        }
        serve(media);
        Activity activity = open(Audio559093.class);
        tapTrack(activity, 3);
        // The expected text is built while the failed track is still the current item.
        String error = activity.getString(R.string.error_playing_track, service.getCurrentItem().title);
        // Gives the error 100 ms of clock to reach the strip.
        wait(100);
        assertEquals(error, text(activity, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(activity, R.id.play));
        // A good track tapped after the error must still play.
        tapTrack(activity, 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(service.getPlaylist().getItem(0).title, text(activity, R.id.track_title));
    }

    @Test
    public void prevAndNextOnlyMoveTheListWhileAnotherPlaylistPlays() throws Exception {
        serve(MEDIA);
        Activity first = open(Audio559093.class);
        tapTrack(first, 1);
        Playlist playing = service.getPlaylist();
        Activity second = open(Audio559099.class);
        // Two nexts from row 0 mark row 2, and one prev marks row 1; the service keeps playing the
        // first screen's playlist at index 1 throughout.
        click(second, R.id.next);
        click(second, R.id.next);
        assertEquals(2, currentRow(second));
        click(second, R.id.prev);
        assertEquals(1, currentRow(second));
        assertTrue(service.isPlaying() && service.getPlaylist() == playing && playing.isCurrentIndex(1));
        // The second screen's strip stays empty because its playlist is not the one playing.
        assertEquals(second.getString(R.string.no_track), text(second, R.id.track_title));
    }

    @Test
    public void shareAndStopFromTheMenu() throws Exception {
        serve(MEDIA);
        Activity activity = open(Audio559093.class);
        tapTrack(activity, 2);
        String title = service.getCurrentItem().title;
        menu(activity, R.id.share);
        assertEquals(activity.getString(R.string.listening_to, title), shared(activity));
        menu(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(activity, R.id.play));
        menu(activity, R.id.share);
        // After stop the shared text only has to start with the same sentence, so more may follow
        // it.
        assertTrue(shared(activity).startsWith(activity.getString(R.string.listening_to, title)));
    }

    private static String shared(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call reads the intent of
        // the latest share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void longPressOpensTheTracksContextMenu() throws Exception {
        serve(MEDIA);
        Activity activity = open(Audio559099.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.layout(0, 0, 1080, 1920);
        // performLongClick returns true only if a listener handled the long press.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title is the title of row 1 on the lessons screen.
        assertEquals("Lesson 1: Makharij", shadowOf(menu).getTitle().toString());
        assertEquals(activity.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void playRequestForAnotherPlaylistLoadsItAndPlays() throws Exception {
        serve(MEDIA);
        Activity lessons = open(Audio559099.class);
        Activity recitations = open(Audio559093.class);
        // the lessons play without their saved file; the recitations, never saved, are built anew
        assertTrue(host.app.deleteFile("Audio559099_playlist.json"));
        playAndDownloadWhileTheOtherPlays(recitations, lessons, 1, "Lesson 1: Makharij");
        playAndDownloadWhileTheOtherPlays(lessons, recitations, 3, "Tajwid Lecture");
    }

    private void playAndDownloadWhileTheOtherPlays(Activity other, Activity screen, int track, String title)
            throws Exception {
        // Starts row 0 on the other screen, so the request below is made while a different
        // playlist plays.
        tapTrack(other, 0);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((AudioListAdapter.ContextMenuListener) screen).onCreateItemContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 11) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // The title is the failure message, so a failure tells which request did not play.
        assertTrue(title, host.settle(10000, () -> service.isPlaying() && title.equals(service.getCurrentItem().title)));
        // One more pump lets the screen's strip catch up with the service before its text is read.
        host.pump();
        assertEquals(title, text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
    }
}
