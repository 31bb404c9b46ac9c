package com.ixdevo.kwessi;

/** Receives a file's or asset's tags on the main thread. */
interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}
