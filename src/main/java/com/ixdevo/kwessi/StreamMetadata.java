package com.ixdevo.kwessi;

/** One reading of a SHOUTcast server's status page. */
final class StreamMetadata {
    /** The "no metadata" value; callers compare it by identity. */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Nonzero when the source is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    final String song;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String song) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.song = song;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getNowPlaying() {
        return song != null ? song : "";
    }
}
