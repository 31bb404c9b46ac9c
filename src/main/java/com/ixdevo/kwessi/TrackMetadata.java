package com.ixdevo.kwessi;

import android.media.MediaMetadataRetriever;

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

    /** Reads the tags from a retriever whose data source is set. */
    static TrackMetadata from(MediaMetadataRetriever retriever) {
        return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
    }
}
