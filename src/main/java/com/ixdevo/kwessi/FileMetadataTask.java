package com.ixdevo.kwessi;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file track, given as an http(s) URI or a local path. A retriever failure
 * runs the failure runnable instead of the callback.
 */
final class FileMetadataTask extends MetadataTask<String, TrackMetadata> {
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback, Runnable failure) {
        super(failure);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackMetadata.from(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            callback.onTrackInfo(metadata);
        } else {
            failure.run();
        }
    }
}
