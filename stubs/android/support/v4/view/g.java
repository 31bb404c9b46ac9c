package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the support library's menu-item helper under its shrunk name g, which no served
 * package holds. b shows an indeterminate progress spinner as the item's action view, a removes it.
 */
public final class g {
    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }

    public static void b(MenuItem item) {
        item.setActionView(com.ixdevo.kwessi.R.layout.refresh_progress);
    }
}
