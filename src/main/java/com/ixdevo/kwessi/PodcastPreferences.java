package com.ixdevo.kwessi;

import android.content.Context;

final class PodcastPreferences {
    /** The player type saved under "PlayerType", STREAM when none is saved. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
