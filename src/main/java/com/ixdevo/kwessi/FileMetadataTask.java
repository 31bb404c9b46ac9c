package com.ixdevo.kwessi;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a file track, given as an http(s) URI or a local path. */
final class FileMetadataTask extends TrackMetadataTask<String> {
    FileMetadataTask(TrackInfoCallback callback, Runnable failure) {
        super(callback, failure);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
