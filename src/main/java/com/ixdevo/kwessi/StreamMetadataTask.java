package com.ixdevo.kwessi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page of a live stream: scheme://host:port/7.html of the stream URI.
 * Its body is one line inside HTML tags: current listeners, status, peak listeners, max
 * listeners, unique listeners, bitrate, song (which may itself hold commas).
 * <p>
 * A page that is not usable reports onError(uri, -1) (not HTTP 200 or no such line) or
 * onError(uri, -3) (the line doesn't parse), then onMetadataReceived(StreamMetadata.empty()).
 * A connection failure reports onError(uri, -2), then runs the failure runnable.
 */
final class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {
    interface ResultListener {
        void onError(String text, int code);

        void onMetadataReceived(StreamMetadata metadata);
    }

    private static final int TIMEOUT_MILLIS = 5000;
    /** A status page is a few hundred bytes; more means something else answered. */
    private static final int MAX_PAGE_CHARS = 8192;

    private final ResultListener listener;
    private String uri;
    private int errorCode;

    StreamMetadataTask(ResultListener listener, Runnable failure) {
        super(failure);
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        uri = params[0];
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast answers 7.html with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -1;
                    return null;
                }
                return parse(readPage(connection));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -2;
            return null;
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /** Example: "<html><body>1,1,6,100,1,128,A, B</body></html>" gives song "A, B". */
    private StreamMetadata parse(String page) {
        String line = page.replaceAll("<[^>]*>", "").trim();
        if (line.indexOf(',') < 0) {
            errorCode = -1;
            return null;
        }
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            errorCode = -3;
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onMetadataReceived(metadata);
            return;
        }
        listener.onError(uri, errorCode);
        if (errorCode == -2) {
            failure.run();
        } else {
            listener.onMetadataReceived(StreamMetadata.empty());
        }
    }
}
