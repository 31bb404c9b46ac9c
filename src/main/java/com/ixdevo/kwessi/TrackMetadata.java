package com.ixdevo.kwessi;

/** The artist, title and album tags of a track; a missing tag is "". */
final class TrackMetadata {
    final String artist;
    final String title;
    final String album;

    TrackMetadata(String artist, String title, String album) {
        this.artist = artist != null ? artist : "";
        this.title = title != null ? title : "";
        this.album = album != null ? album : "";
    }
}
