// Stand-in for the ad network SDK: no ad network is used, every call is a plain no-op.
package com.mivorio.dev614087.app990880;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    /**
     * Neither argument is used, so a null layout from findViewById does no harm here.
     */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    public static void resume() {
    }
}
