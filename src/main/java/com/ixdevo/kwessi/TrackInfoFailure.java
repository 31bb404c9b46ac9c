/*
 * Closes dialog 3 of the screen and shows a long toast saying that track info could not be got.
 */
package com.ixdevo.kwessi;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
     final Audio536944 outer;

    TrackInfoFailure(Audio536944 activity) {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
