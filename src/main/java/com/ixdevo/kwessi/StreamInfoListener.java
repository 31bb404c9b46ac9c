/*
 * Sends stream-metadata results to the activity: received metadata goes to showTrackInfo for the
 * item, while error text is kept in lastBadHtml for two codes only.
 */
package com.ixdevo.kwessi;

final class StreamInfoListener implements StreamMetadataTask.ResultListener {
     final Audio536944 outer;
     final AudioItem item;

    StreamInfoListener(Audio536944 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String text, int code)
    {
        // Only error codes -3 and -1 keep the returned text.
        if ((code != -3) && (code != -1))
            return;
        outer.lastBadHtml = text;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata)
    {
        outer.showTrackInfo(item, metadata);
    }
}
