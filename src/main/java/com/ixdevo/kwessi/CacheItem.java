package com.ixdevo.kwessi;

/** The cache record of one URI: its state, the keep-offline flag, the play progress and its file. */
public class CacheItem {
    enum ItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    ItemState state = ItemState.NONE;
    boolean keepOffline;
    int progress;
    /** The last segment of path. */
    String fileName = "";
    String path = "";

    /** A fresh item in state NONE, for a URI that is not tracked. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
