/*
 * Subclasses supply only setSource. doInBackground points a MediaMetadataRetriever at the first
 * parameter and builds a TrackMetadata, in which null tags become "". It returns null on a
 * RuntimeException, so onPostExecute, on the main thread, chooses between the callback and the
 * inherited failure runnable.
 */
package com.ixdevo.kwessi;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads a track's artist, title and album tags with MediaMetadataRetriever from the source that
 * setSource sets. A retriever failure runs the failure runnable instead of the callback.
 */
abstract class TrackMetadataTask<P> extends MetadataTask<P, TrackMetadata> {
    private final TrackInfoCallback callback;

    TrackMetadataTask(TrackInfoCallback callback, Runnable failure) {
        super(failure);
        this.callback = callback;
    }

    abstract void setSource(MediaMetadataRetriever retriever, P source);

    @Override
    protected TrackMetadata doInBackground(P... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is used. A RuntimeException from setSource, such as an
            // unreadable source, is caught below and counts as failure.
            setSource(retriever, params[0]);
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs in finally whether or not reading succeeded. release is declared to throw
                // IOException here, so that is caught and only logged, leaving the result
                // unchanged.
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
