/*
 * Gives every player screen the same start-up order. onCreate runs the subclass's setContentView()
 * hook first and only then looks up the toolbar in that layout. onPostCreate runs after the
 * subclass's own onCreate has built its views, so the colour hook can style them at once. The ad
 * hook is posted to the window's view queue so it runs after that. ParentChecker matches the
 * activity's class against the names the activity itself reports, with no other state.
 */
package com.solrorix.tilawahbelajar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the player screens. onCreate lets the subclass set its layout, puts up the layout's
 * toolbar as the action bar and shows the Up arrow when the screen has a parent. Once the
 * subclass has built its views, it is handed the toolbar colours of the theme and, after the
 * first layout pass, asked to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen has a parent to go up to: a screen named in its own
     * getParentClassNamesArray() is top-level and has none.
     */
    public static class ParentChecker {

        /**
         * @param navigationStyle the navigation pattern the caller follows; the screens only use
         *                        "material", where top-level screens show no Up arrow
         * @return true when the activity's class is not one of the top-level screens
         */
        public boolean check(AndromoActivity activity, String navigationStyle) {
            // getName() gives the fully qualified name, so getParentClassNamesArray() must list
            // fully qualified names; a simple class name never matches here, and every screen
            // would then count as having a parent.
            String name = activity.getClass().getName();
            // The array must not be null, since the for-each loop would throw; an empty array
            // makes every screen a child.
            for (String topLevel : activity.getParentClassNamesArray()) {
                if (name.equals(topLevel)) {
                    return false;
                }
            }
            // No top-level name matched, so the screen is a child.
            return true;
        }
    }

    /** Sets the subclass's layout; it must hold a Toolbar with id toolbar. */
    protected abstract void setContentView();

    /*
     * Analytics and window-colour hooks the screens answer. This app has neither, so nothing
     * here reads them.
     */
    protected abstract boolean isDetailActivity();

    /**
     * The four hooks up to getHandleCustomWindowColor() have no caller among these methods, so
     * they do not change what the base class does.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Read once in onCreate and only when the toolbar is enabled; this value alone decides whether
     * the Up arrow shows.
     */
    protected abstract boolean isParentReachable();

    /** Class names of the top-level screens. */
    public abstract String[] getParentClassNamesArray();

    /**
     * When false, no action bar is set up, and the layout then needs no toolbar.
     */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar lookup below, because the toolbar is
        // found in it.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            // Uses the action bar just installed from the toolbar; ParentChecker is not consulted
            // here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has its own theme attribute, so the item colour is read from a context
        // themed with it rather than from the activity's theme; the background still comes from
        // the activity's colorPrimary.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)));
        // post() puts the runnable on the main thread's queue, so onDelayedAdLoad runs after
        // onPostCreate has returned and not inside the lifecycle call.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Takes a string resource id; the text lands on the action bar installed in onCreate.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called after the subclass's views exist with the toolbar's background colour and the colour
     * of the items on it. -1 stands for "no colour".
     */
    protected void onToolbarSwatchReady(int toolbarColor, int itemColor) {
    }

    /** Called once after the first layout pass, so ads load after the screen is up. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends the subclass's onCreateOptionsMenu(Menu) once it has inflated its items.
     *
     * @param addOwnItems whether the base should add items of its own; the base has none
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // Returns what the framework's own onCreateOptionsMenu returns, so the subclass can return
        // this value as its answer.
        return super.onCreateOptionsMenu(menu);
    }
}
