/*
 * Tests setting a track as ringtone, notification or alarm sound from context menu groups 1, 2 and
 * 3. Media, registered under the media store authority, records the path of each inserted row and
 * hands back numbered row URIs. assertSet waits until a new row is the system default for the
 * given type and the track has been copied into the matching public folder. The other tests cover
 * the write-settings prompt and the storage permission, and show that a live stream or missing
 * storage sets nothing.
 */
package com.ixdevo.kwessi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /** Stands in for the media store: numbers the inserted rows and calls them audio. */
    public static class Media extends android.content.ContentProvider {
        String path;
        /**
         * volatile so the row set by insert on any thread is seen by the condition that runUntil
         * polls.
         */
        volatile Uri row;
        int rows;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            path = values.getAsString(MediaStore.MediaColumns.DATA);
            // The counter is raised before it is appended, so the first insert gives .../1 and
            // every insert gives a new Uri that assertSet can tell from the one before.
            return row = Uri.withAppendedPath(uri, "" + ++rows);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceRunner services;
    private Audio536944 activity;
    private Media media;

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes the app's media store inserts to this
        // provider.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Storage must be mounted for the copy; one test later removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services = new ServiceRunner();
        activity = Robolectric.buildActivity(Audio536944.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Waits for the list to show rows before any context item is sent.
        services.runUntil(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() > 0);
    }

    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void canWrite(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package, which decides whether the
        // prompt appears.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Accepts the write-settings prompt and gives the screen it opens. */
    private ShadowActivity.IntentForResult askWriteSettings() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission to change system settings is needed",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog click is delivered before reading the activity it started for a result.
        services.deliver();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Waits until the track is the default sound of that type, copied into that folder. */
    private void assertSet(int type, String folder) {
        // Taking the row first means only a fresh insert can end the wait, even after an earlier
        // type was set.
        Uri before = media.row;
        services.runUntil(() -> media.row != before && media.row.equals(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
        // The copy keeps the asset's file name inside the public folder for that type.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), "sample_tone.ogg");
        assertEquals(file.getAbsolutePath(), media.path);
        assertEquals(3436, file.length()); // sample_tone.ogg, whole
    }

    @Test
    public void eachSoundTypeIsSetFromTheContextMenu() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, 0);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        choose(2, 0);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        choose(3, 0);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void writeSettingsAndStoragePromptsLeadToTheSound() {
        canWrite(false);
        choose(2, 0);
        ShadowActivity.IntentForResult asked = askWriteSettings();
        // The write-settings screen is opened with request code 50.
        assertEquals(50, asked.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        canWrite(true);
        // The result code 0 is sent after the app op has been allowed, and that leads on to a
        // storage permission request with code 2.
        shadowOf(activity).receiveResult(asked.intent, 0, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, storage.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(2, storage.requestedPermissions, new int[] {0});
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void writeSettingsRefusalLiveStreamAndMissingStorageSetNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        canWrite(false);
        choose(1, 0);
        // The result comes back while the app op is still refused, so no ringtone is set.
        shadowOf(activity).receiveResult(askWriteSettings().intent, 0, null);
        canWrite(true);
        // Track 2 is the live stream, which is turned down with a toast.
        choose(1, 2);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, 0);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        // Across the refusal, the live stream and the removed storage, no service was started.
        assertNull(shadowOf(app).getNextStartedService()); // no SetRingtoneService
    }
}
