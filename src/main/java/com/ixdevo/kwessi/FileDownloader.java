package com.ixdevo.kwessi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. CANCEL is acted on in onStartCommand, because
 * it would otherwise queue behind the download it is meant to stop.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.ixdevo.kwessi.extra.";
    private static final String BROADCAST = "com.ixdevo.kwessi.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.ixdevo.kwessi.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** Per URI, the latest CANCEL time: requests of that URI made up to then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /** Written by the worker thread, read by onStartCommand on the main thread. */
    private volatile Intent running;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
            if (uri != null) {
                cancelTimes.merge(uri, timestamp, Math::max);
                Intent request = running;
                if (request != null && isCancelled(request)) {
                    cancelled = true;
                    final HttpURLConnection runningConnection = connection;
                    if (runningConnection != null) {
                        // Off the main thread, since disconnect may touch the network or, on the
                        // JDK's HttpURLConnection, wait for a blocked read to return.
                        new Thread(runningConnection::disconnect).start();
                    }
                }
            }
        }
        // CANCEL is queued too, as a no-op, so the service still stops once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // cancelled is cleared before running is set, and running is set before the cancel check,
        // so a CANCEL arriving meanwhile is seen by one side or the other.
        cancelled = false;
        running = intent;
        try {
            if (isCancelled(intent)) {
                broadcaster.sendBroadcast(result(intent, "CANCELLED"));
                return;
            }
            File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
            if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
                broadcaster.sendBroadcast(result(intent, "DOWNLOADED"));
                return;
            }
            broadcaster.sendBroadcast(result(intent, "DOWNLOADING"));
            download(intent, target);
        } finally {
            running = null;
            connection = null;
        }
    }

    private void download(Intent intent, File target) {
        File partFile = new File(target.getPath() + ".part");
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection = http;
            http.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (!cancelled) {
                int status = http.getResponseCode();
                if (status >= 400) {
                    error(intent, "HTTP " + status + " " + http.getResponseMessage());
                    return;
                }
                String contentType = http.getContentType();
                List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (contentType != null && unacceptable != null) {
                    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    if (unacceptable.contains(mimeType)) {
                        error(intent, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
                long total = http.getContentLengthLong();
                long done = 0;
                long lastProgress = 0;
                InputStream in = http.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = now;
                            Intent progress = result(intent, "PROGRESS");
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            broadcaster.sendBroadcast(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
            if (cancelled) {
                partFile.delete();
                broadcaster.sendBroadcast(result(intent, "CANCELLED"));
            } else if (partFile.renameTo(target)) {
                broadcaster.sendBroadcast(result(intent, "DOWNLOADED"));
            } else {
                partFile.delete();
                error(intent, "Unable to write " + target.getPath());
            }
        } catch (IOException e) {
            partFile.delete();
            if (cancelled) {
                broadcaster.sendBroadcast(result(intent, "CANCELLED"));
            } else {
                error(intent, e.toString());
            }
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0L) <= cancelTime;
    }

    private void error(Intent request, String message) {
        Intent error = result(request, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(error);
    }

    /** A broadcast of the given event carrying the request's identifying extras. */
    private Intent result(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA + name, request.getStringExtra(EXTRA + name));
        }
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }
}
