// Stand-in for the ad network's banner helper: this build has no ad network, so nothing is shown.
package com.solrorix.tilawahbelajar;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the screens call it where banners would load and refresh.
 */
public class AdHelper {

    /** Would load a banner into layout; the stand-in leaves the layout empty. */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /** Would drop the loaded banner so the next load fetches a new one. */
    public static void reset() {
    }
}
