/*
 * Hands the retriever only the asset's byte range, its start offset and length within the file the
 * descriptor opens, and closes the descriptor whether or not setDataSource succeeds.
 */
package com.ixdevo.kwessi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of an asset track through its descriptor, which is closed afterwards. */
final class AssetMetadataTask extends TrackMetadataTask<AssetFileDescriptor> {
    AssetMetadataTask(TrackInfoCallback callback, Runnable failure) {
        super(callback, failure);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // A close failure is only printed, so an exception from setDataSource, if any, still
            // reaches the caller.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
