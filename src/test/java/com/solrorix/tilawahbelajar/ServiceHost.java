/*
 * Runs the app's services for Robolectric tests. A map keeps one controller per service class,
 * built on first use, and pump hands each queued startService intent to it and then runs the main
 * looper. settle repeats pump until a condition holds while background threads keep running, and
 * destroy ends every service so a test can build a new host. The constructor binds the audio and
 * cache services to those same instances. It also installs a media-info provider under which an
 * address fails to play unless the server answers 200.
 */
package com.solrorix.tilawahbelajar;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part of a run under Robolectric, which only records what the app asks of the system:
 * this starts the services the app starts (one instance each, as Android keeps them), binds the
 * ones it binds, and is the device's media player, which can play the bundled files and whatever
 * the media server answers for (ShadowMediaPlayer plays only sources given media info).
 */
final class ServiceHost {
    /**
     * Duration in milliseconds that the shadow player gives every source.
     */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start ids count up from 1 across all services of this host.
     */
    private int startId;

    ServiceHost() {
        // Binding this action yields onBind of the instance service() returns, so bound and
        // started calls reach one object.
        bindable(AudioService.class, "com.solrorix.tilawahbelajar.audio.action.START");
        bindable(AudioCacheService.class, "com.solrorix.tilawahbelajar.AudioCache.action.START");
        // The provider is static in ShadowMediaPlayer, so each new host installs it again.
        ShadowMediaPlayer.setMediaInfoProvider(ServiceHost::mediaInfo);
    }

    private void bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /**
     * A new process starts with a new LocalBroadcastManager; Robolectric keeps the support
     * library's one across tests, with the receivers of screens earlier tests left open.
     */
    static void newBroadcastManager() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // A null instance makes the next getInstance build a new manager.
        instance.set(null, null);
    }

    /** Starts a media server for the folder on a free port and points the app's media at it. */
    MediaServer serve(File media) throws IOException {
        // Port 0 lets the server take a free port.
        MediaServer server = new MediaServer(media, 0);
        server.start();
        // commit writes before returning, so screens started afterwards read the URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Playlist.PREF_MEDIA_BASE_URL, server.baseUrl()).commit();
        return server;
    }

    <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(controller(serviceClass.getName()).get());
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // create runs onCreate once, when the class is first needed.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /**
     * Hands the started services their intents and runs the main thread's queue.
     */
    void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Loops until the queue is empty, so services started by another service's command are
            // started as well.
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
        // Runs the main-thread work posted by the starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends the services, as Android does when the app's process goes; a restart builds a new host.
     */
    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Cleared, so a later service() call builds fresh instances.
        services.clear();
    }

    /**
     * Pumps until done holds (true) or the time is up (false); background threads go on meanwhile.
     */
    boolean settle(long timeoutMillis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The do-while pumps at least once, even with no time left.
        do {
            pump();
            if (done.getAsBoolean()) {
                return true;
            }
            // The 20 ms sleep lets background threads run; 10000 ms allows about 500 rounds at
            // most.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * A bundled file always plays; an address plays when its server answers it with 200, and
     * otherwise fails as a device's player does, with an I/O error once playback starts.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // Every source gets TRACK_MILLIS of duration and no preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
        String name = sourceName(source);
        // Only http addresses are checked; bundled files play as given.
        if (name.startsWith("http")) {
            int code;
            try {
                // Makes a real request to the server; any exception, such as a refused connection,
                // sets -1 and so fails playback.
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                code = connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                code = -1;
            }
            if (code != 200) {
                // at 1 ms: ShadowMediaPlayer fires only events after the position playback starts at
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
        return info;
    }

    private static String sourceName(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            // String.valueOf turns a null source into "null", which plays like a bundled file.
            return String.valueOf(field.get(source));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
