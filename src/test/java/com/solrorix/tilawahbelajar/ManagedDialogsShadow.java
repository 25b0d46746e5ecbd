/*
 * Makes Activity's showDialog, dismissDialog and removeDialog run the framework's real code, by
 * calling it through Robolectric's reflector. Each override forwards its arguments unchanged to
 * the same method on realActivity.
 */
package com.solrorix.tilawahbelajar;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Android's managed dialogs under Robolectric: showDialog, dismissDialog and removeDialog run the
 * framework's own Activity code, which prepares a dialog on every showDialog and dismisses a
 * removed one. (Robolectric's ShadowActivity prepares a dialog only when it makes it, and its
 * removeDialog forgets a dialog that is showing.) Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }
}
