package com.ixdevo.kwessi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset track through its descriptor, which is closed afterwards. A
 * retriever failure runs the failure runnable instead of the callback.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback, Runnable failure) {
        super(failure);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
            try {
                afd.close();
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
