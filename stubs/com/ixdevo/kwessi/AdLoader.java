package com.ixdevo.kwessi;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not rebuilt here: it fills the ad slot with a plain
 * "Ad" placeholder so the screen's layout is as it would be with an ad.
 */
final class AdLoader {
    static void load(Activity activity, LinearLayout layout) {
        if (layout != null && layout.getChildCount() == 0) {
            TextView placeholder = new TextView(activity);
            placeholder.setText("Ad");
            layout.addView(placeholder);
        }
    }

    static void resume() {
    }
}
