/*
 * Sets tracks as the default ringtone, notification or alarm sound from both screens' context
 * menus, then checks the system default. open launches a screen and waits for its five rows, and
 * entry builds one track's context menu and picks the item of a group. Each test selects that
 * item, pumps the host and compares the bytes behind the new default URI with the track's source
 * file. Other tests cover a downloaded track's cached copy, live streams and a refused
 * write-settings grant, where nothing may reach the media store.
 */
package com.solrorix.tilawahbelajar;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as the ringtone, notification or alarm sound from either screen's context menu,
 * as a user does with the permissions granted, and the ways it is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Indexed by menu group minus one: group 1 sets the ringtone, 2 the notification sound and 3
     * the alarm sound.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};

    private MediaServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        ServiceHost.newBroadcastManager();
        host = new ServiceHost();
        server = host.serve(new File("stubs/media"));
        // Mounted storage and both grants give the allowed path; a test that needs a refusal
        // undoes one of them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        grantWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The user's answer on the system's "modify system settings" screen.
     */
    private void grantWriteSettings(boolean granted) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity open(Class<? extends Activity> screen) throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app.getPackageName(), screen.getName());
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Twenty seconds leaves time for the expanding screen, whose five rows come from the
        // server.
        assertTrue(host.settle(20000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5));
        return activity;
    }

    /**
     * Opens the track's context menu and returns its entry of the group, or null if not offered.
     */
    private static MenuItem entry(Activity activity, int track, int group) {
        // Both screens implement the adapter's context menu listener, which fills the menu for the
        // given track position.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((AudioListAdapter.ContextMenuListener) activity).onCreateItemContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group is returned.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static byte[] bytes(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB blocks until -1; the stream is closed even when a read fails.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private int soundsInMediaStore() {
        try (Cursor sounds = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // Counts rows of external audio, so zero means no sound was added.
            return sounds.getCount();
        }
    }

    private Uri defaultOf(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void eachSoundEntryMakesTheChosenTracksCopyTheDefaultOfItsType() throws Exception {
        // Each screen: a bundled track, then a remote one, and the bytes each must carry.
        Object[][] cases = {
                {Audio559093.class, 0, bytes(host.app.getAssets().open("audio/track1.wav")),
                        3, bytes(new FileInputStream("stubs/media/lecture.wav"))},
                {Audio559099.class, 0, bytes(host.app.getAssets().open("audio/track4.wav")),
                        1, bytes(new FileInputStream("stubs/media/lesson1.wav"))}};
        // Each case holds the screen, the bundled track's index and its bytes, then the remote
        // track's index and its bytes.
        for (Object[] screen : cases) {
            Activity activity = open((Class<? extends Activity>) screen[0]);
            // t is 1 and then 3, picking the bundled and then the remote track, with that track's
            // bytes at t + 1.
            for (int t = 1; t < 5; t += 2) {
                int track = (Integer) screen[t];
                for (int group = 1; group <= 3; group++) {
                    int type = TYPES[group - 1];
                    Uri before = defaultOf(type);
                    activity.onContextItemSelected(entry(activity, track, group));
                    // The default must change to a new URI, so setting the remote track after the
                    // bundled one cannot reuse the earlier entry.
                    assertTrue(host.settle(10000, () -> defaultOf(type) != null && !defaultOf(type).equals(before)));
                    assertArrayEquals(screen[0] + " group " + group + " track " + track,
                            (byte[]) screen[t + 1], bytes(host.app.getContentResolver().openInputStream(defaultOf(type))));
                }
            }
            // Without telephony the ringtone entry is not offered; the other two still are.
            ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE));
            phone.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(entry(activity, 0, 1));
            assertTrue(entry(activity, 0, 2) != null && entry(activity, 0, 3) != null);
            // Restored, so the next screen offers the ringtone entry again.
            phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            activity.finish();
        }
    }

    @Test
    public void aDownloadedTrackIsCopiedFromItsCachedFile() throws Exception {
        Activity activity = open(Audio559099.class);
        // Group 12 on track 1 asks for the remote lesson to be cached; host.service returns the
        // single cache instance the host keeps.
        activity.onContextItemSelected(entry(activity, 1, 12));
        AudioCacheService cache = host.service(AudioCacheService.class);
        String path = server.baseUrl() + "lesson1.wav";
        assertTrue(host.settle(10000, () -> cache.getItem(path).status == CacheItem.CacheState.DOWNLOADED));
        // With the server stopped, the sound can only come from the cached file.
        server.stop();
        activity.onContextItemSelected(entry(activity, 1, 2));
        assertTrue(host.settle(10000, () -> defaultOf(RingtoneManager.TYPE_NOTIFICATION) != null));
        assertArrayEquals(bytes(new FileInputStream("stubs/media/lesson1.wav")), bytes(host.app.getContentResolver()
                .openInputStream(defaultOf(RingtoneManager.TYPE_NOTIFICATION))));
    }

    @Test
    public void aLiveStreamIsRefusedWithAToast() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Audio559093.class, Audio559099.class)) {
            Activity activity = open(screen);
            // Track 4 is the live stream, and group 2 asks for the notification sound.
            activity.onContextItemSelected(entry(activity, 4, 2));
            host.pump();
            // The toast names the refused type through the notification_sound string.
            assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                    activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
            assertNull(defaultOf(RingtoneManager.TYPE_NOTIFICATION));
            assertEquals(0, soundsInMediaStore());
        }
    }

    @Test
    public void withTheWriteSettingsGrantRefusedNothingIsSet() throws Exception {
        grantWriteSettings(false);
        for (Class<? extends Activity> screen : Arrays.asList(Audio559093.class, Audio559099.class)) {
            Activity activity = open(screen);
            // With the grant refused, asking for the alarm shows a dialog whose positive button
            // opens the system's write-settings screen for a result.
            activity.onContextItemSelected(entry(activity, 0, 3));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The user comes back without granting.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            for (Intent started : shadowOf(host.app).getAllStartedServices()) {
                // No start of the ringtone service may have been requested.
                assertFalse(SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
            }
            host.pump();
            // After everything queued has run, there is still no alarm default and nothing in the
            // media store.
            assertNull(defaultOf(RingtoneManager.TYPE_ALARM));
            assertEquals(0, soundsInMediaStore());
        }
    }
}
