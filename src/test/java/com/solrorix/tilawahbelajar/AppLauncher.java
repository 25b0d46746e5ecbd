/*
 * Runs each launcher screen of the app's package under Robolectric against a local media server.
 * For each one it prints the toolbar title, the visible track rows, the player controls and the
 * menu, and saves a PNG. The server's base URL goes into the default preferences before any screen
 * starts, so playlists load from it. The server is stopped in finally even when a screen fails.
 * describe, picture and rowDetail lay views out at 1080 by 1920 pixels themselves before reading
 * them, and CacheTest reuses rowDetail.
 */
package com.solrorix.tilawahbelajar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the media server, opens each screen from its launcher entry
 * as the launcher would, lets it settle, prints what it shows and saves a picture of it under
 * target/. Not part of the test run (its name is no test's name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // The media folder is relative to the working directory, and the port comes from the
        // media.port system property, or 8089 when it is unset.
        MediaServer server = new MediaServer(new File("stubs/media"), Integer.getInteger("media.port", 8089));
        server.start();
        try {
            ServiceHost host = new ServiceHost();
            // commit writes synchronously, so the base URL is in place before the first screen
            // reads it.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putString(Playlist.PREF_MEDIA_BASE_URL, server.baseUrl()).commit();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            // Only this package's activities with a launcher entry are opened, in the order the
            // package manager lists them.
            List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
            for (ResolveInfo entry : entries) {
                Intent launch = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // asSubclass throws ClassCastException when a launcher entry is not an Activity.
                Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
                final RecyclerView list = activity.findViewById(R.id.recycler);
                // Waits up to 10 seconds for rows to appear and for neither playlist manager to be
                // loading. Settle's result is not checked, so a screen that never settles is still
                // described.
                host.settle(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                        && !Audio559099_PlaylistManager.isLoading(activity) && !Audio559093_PlaylistManager.isLoading(activity));
                // A condition that never holds makes settle wait out the whole 500 ms, giving late
                // work time to show.
                host.settle(500, () -> false);
                describe(activity);
                // The greedy pattern drops everything up to the last dot, so
                // "com.solrorix.tilawahbelajar.Audio559099" becomes target/Audio559099.png.
                picture(activity, new File("target", entry.activityInfo.name.replaceAll(".*\\.", "") + ".png"));
            }
        } finally {
            server.stop();
        }
    }

    static void describe(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + toolbar.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is measured and laid out at up to 1920 px, so only the rows that fit become
        // children and get printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  track: " + texts(list.getChildAt(i)));
        }
        System.out.println("  player: " + texts(activity.findViewById(R.id.music_controls)));
        Menu menu = toolbar.getMenu();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            entries.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        }
        System.out.println("  menu: " + entries);
    }

    /** The second line of a track's row. */
    static String rowDetail(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The layout gives the row a view holder, which a row below 1920 px does not get.
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.row_detail))
                .getText().toString();
    }

    /**
     * Walks the tree depth first: a TextView gives its text in brackets, a group joins its visible
     * children, and any other view gives its content description in angle brackets. Example: a
     * title "A" beside an image described "Play" gives "[A]<Play>".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    out.append(texts(group.getChildAt(i)));
                }
            }
        } else if (view.getContentDescription() != null) {
            out.append("<").append(view.getContentDescription()).append(">");
        }
        return out.toString();
    }

    static void picture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The whole window is measured exactly at 1080 by 1920, so every picture has the same
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }
}
