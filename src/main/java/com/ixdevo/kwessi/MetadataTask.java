package com.ixdevo.kwessi;

import android.os.AsyncTask;

/**
 * A track info fetch. cancel(true) stops it, and no callback runs after a cancel.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    /** Run on the main thread when the fetch fails. */
    final Runnable failure;

    MetadataTask(Runnable failure) {
        this.failure = failure;
    }
}
