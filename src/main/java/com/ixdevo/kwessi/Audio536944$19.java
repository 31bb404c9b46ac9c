package com.ixdevo.kwessi;

import android.widget.Toast;

final class Audio536944$19 implements Runnable {
     final Audio536944 outer;

    Audio536944$19(Audio536944 activity) {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
