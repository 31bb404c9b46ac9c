/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, folder and
 * sound type. open picks a byte source, and copy writes it into a public folder chosen by the
 * type. The new file is then registered with the media store before it becomes the default. Any
 * IOException or RuntimeException on the way replaces the success intent with an error intent, so
 * one local broadcast goes out per request.
 */
package com.ixdevo.kwessi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type. Reports RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.ixdevo.kwessi.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ixdevo.kwessi.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    static final String EXTRA_RINGTONE_TYPE = "com.ixdevo.kwessi.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.ixdevo.kwessi.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.ixdevo.kwessi.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.ixdevo.kwessi.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to ringtone. Any value other than 2 or 4 also lands in the
        // ringtones folder, but then none of the three IS_ flags below is true unless the value is
        // exactly 1.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The success intent is built first and only swapped for an error intent in the catch, so
        // the broadcast at the end is sent on both paths.
        Intent result = new Intent(ACTION_RINGTONE_SET);
        try {
            String directoryType = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            // The result of mkdirs is not checked, and an existing folder returns false here too.
            // A folder that cannot be made surfaces as an IOException from the FileOutputStream in
            // copy.
            directory.mkdirs();
            File file = new File(directory, Uri.parse(audioItem.uri).getLastPathSegment());
            // open runs before copy, and copy closes the input stream in every case, including
            // when the output file cannot be opened.
            copy(open(audioItem, folder), file);

            String path = file.getAbsolutePath();
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For types 1, 2 and 4 exactly one of these three flags is true; the row is also
            // marked as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath picks the internal or external audio table from the path. A
            // null result from insert becomes an IOException so it takes the same error path.
            Uri inserted = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            if (inserted == null) {
                throw new IOException("Could not add " + path + " to the media store");
            }
            // Reached only after a successful copy and insert, so the default is set only to a row
            // whose file was written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(ACTION_ERROR);
            // The message can be null, for example for a NullPointerException, and the extra is
            // then null.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Both outcomes carry CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: an asset, a cached copy, a remote http(s) file or a local file. */
    private InputStream open(AudioItem audioItem, String folder) throws IOException {
        String uri = audioItem.uri;
        if (audioItem.isAsset()) {
            // Asset paths are relative to the asset root. Folder "tones" with uri "a.ogg" opens
            // "tones/a.ogg"; a null or empty folder opens "a.ogg" itself.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // A cached copy wins only when the map is registered, knows the URI and the file still
        // exists on disk.
        if (cacheMap != null && cacheMap.isCached(uri) && new File(cacheMap.getPath(uri)).exists()) {
            return new FileInputStream(cacheMap.getPath(uri));
        }
        // Only these two prefixes, compared case-sensitively, go over the network. A non-success
        // HTTP status makes getInputStream throw, which ends in the error broadcast; any other
        // string is opened as a file path.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            return ((HttpURLConnection) new URL(uri).openConnection()).getInputStream();
        }
        return new FileInputStream(uri);
    }

    /**
     * Copies in 8 KB chunks. The nested finally blocks close the output first and the input
     * always, even when the output file cannot be created.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
