/*
 * Runs a screen that lists audio tracks in a RecyclerView, with a playback control bar and
 * per-track context menus for track info, sharing, setting ringtone, notification or alarm sounds,
 * and downloads. Playback goes through a bound AudioService, mostly by sending it action intents,
 * while a bound AudioCacheService tracks downloaded files. Both bindings and three local broadcast
 * receivers are set up in onStart and released in onStop. The playlist is either built from
 * resource arrays in onCreate or, when expandable, produced by a playlist manager service that
 * reports back by broadcast. The playlist and the player service can arrive in either order, so
 * onServiceConnected and refreshAdapter both reconcile them and consume any pending autoplay
 * request.
 */
package com.ixdevo.kwessi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the adapter's click and context listeners, so row taps land in onItemClick and
 * long-press menus are built in onCreateItemContextMenu. onContextItemSelected then handles the
 * chosen entry by its group id.
 */
public class Audio536944 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {

    private static boolean featureEnabled = true;

    /**
     * Shared by all instances. isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentNavigation activityHelper = new AndromoActivity.ParentNavigation();

    /**
     * Last toolbar color from onToolbarSwatchReady that was not -1. It is used as the control bar
     * background.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most playback paths test
     * it for null because clicks and menus can arrive before the player has bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService from onStart, so it is already true while the binding
     * is still pending. onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects, and null again after onStop. The menu handlers fall
     * back to sending intents to AudioCacheService whenever it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All three receivers register and unregister through it, so they only
     * receive broadcasts sent through the local manager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started each time the cache service connects, and the task is cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2. It is inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The fields from here down to trackInfoDescription back dialog 2. They survive recreation
     * through onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is shown. It is cleared when the
     * fetch ends or is cancelled. If it is non-null at save time, onCreate treats the screen as
     * restored.
     */
    AudioItem trackInfoItem;
    /**
     * The metadata fetch that is running. It is kept so that cancelling dialog 3 or destroying the
     * activity can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Live-stream URI for which isNewHtml returns false. For that URI dialog 3 opens with empty
     * metadata instead of starting a fetch. The value is kept in the instance state under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager service rather than from the resource
     * build in onCreate. onRestart reloads and onStop saves only in that case.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next point where the playlist and the service meet plays track 0, unless an
     * autoplay track is waiting.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It is null when the menu removed the item or has not
     * been built yet. startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved as StartProgressWhenActionReady, so a spinner request survives recreation until the
     * menu exists.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It is set true only on the
     * expandable-playlist paths.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. Its OK and cancel handlers clear it, and it is saved so a
     * recreated screen knows the dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. onServiceConnected can replace it with the service's own
     * instance when the two are the same list. PlaylistManagerReceiver replaces it with the
     * manager's instance.
     */
    private Playlist playlist;
    private AudioCacheClient pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate, or -1 if it is
     * absent. Share text uses it to look up the screen label.
     */
    int activityIndex = -1;
    /**
     * -1 means no sound request is waiting. saveToStorageWithPermission and
     * requestWriteSettingsPermission set it, and it is read back when the system returns from a
     * permission step.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused, so showToast replaces the visible message instead of queueing a
     * new toast for every tap.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and for the on states of shuffle and repeat. applyThemeColors
     * replaces it from the theme or from the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the off states of the shuffle and repeat indicators. It is derived from the theme
     * accent in applyThemeColors.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is set once the player connects, and serviceBinding as soon as bindService is
     * called. onStart checks both so it does not bind a second time while a bind is pending, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries. onCreateItemContextMenu and onContextItemSelected
     * both check them, so turning one off hides the entry and ignores any stale selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is always shown as a toolbar action. Otherwise it is removed from
     * the menu.
     */
    private boolean shareActionVisible = true;
    /**
     * Visibility phase for the next blink step. The blink runnable shows the time view when this
     * is true and hides it when false, then flips the flag.
     */
    private boolean statusBlinking = false;
    /**
     * Created while the activity is being built on the main thread. Metadata callbacks post dialog
     * changes through it so they run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track to start once playback can begin, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the player service binds. It adopts the service's playlist if it is the same list,
     * otherwise hands this screen's playlist to the service. It then starts any pending autoplay
     * and syncs the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            // The UI is refreshed first, so the seek bar and title reflect the service before the
            // playlist is reconciled.
            refreshPlayerUi();
            // A paused service that holds this list restarts the blinking time display, which
            // marks the paused state.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startStatusBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // After this assignment the screen, the adapter and the service all refer to
                    // the same playlist object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setResetPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setResetPosition(false);
                }
                // An autoplay request takes priority over a pending refresh. Both are consumed
                // here, so refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators read the stored preferences rather than the service, so they show the
            // modes the user last chose.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, it is switched to the shared cache file, saving any map it
     * holds for another file first. A leftover per-activity cache file is merged into it through
     * AudioCacheLoader, and then CacheSyncTask reconciles the item states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;
            AudioCacheService cacheService = audioCacheService;
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                // If the service already holds a map for another named file, that map is
                // registered and saved under the old name before the switch. With no named file
                // yet, the switch is made directly and true is passed as setCurrentFile's second
                // argument.
                if (cacheService.cacheMap != null) {
                    if (!filename.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.setCurrentFile(filename, true);
                        } else {
                            AudioCacheService.registerCacheMap(cacheService.currentFile, cacheService.cacheMap);
                            cacheService.saveFile(cacheService.currentFile);
                            cacheService.setCurrentFile(filename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(filename, false);
                }
            }
            String activityCacheFilename = "Audio536944_cache.dat";
            // A per-activity cache file is handed to AudioCacheLoader with MERGE_AND_DELETE set
            // only if isNotFound does not report it and it is not already the current file.
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.isNotFound(cacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.ixdevo.kwessi.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.ixdevo.kwessi.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The task gets the activity through a field rather than a constructor. It reads the
            // playlist, both services and isFileCached from it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio536944.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Each run toggles the visibility of the current-time view. startStatusBlinking and
     * stopStatusBlinking post and remove it on the blinker's own handler.
     */
    private StatusBlinker statusBlinker = new StatusBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinking ? View.VISIBLE : View.INVISIBLE);
                statusBlinking = !statusBlinking;
            }
        }
    });

    /**
     * Mirrors the service position on the seek bar and time label. It reposts itself one second
     * later only while isPlaying is true, so pausing ends the loop and refreshPlayerUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means there is none and is shown as 0:00. The seek bar still
                // receives -1, which it clamps to its minimum.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Takes the active tint from the argument, or from the toolbar theme when the argument is -1,
     * and takes the inactive tint from the theme accent. It then tints the control bar. If the
     * argument is -1 and there is no toolbar theme, the previous activeColor is kept. Opaque white
     * is also -1 as an ARGB int, so passing white takes the theme path.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeAttrs.getThemeColor(ThemeAttrs.getThemeStyle(this, resId));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        // The inactive tint starts equal to the active one, so without a toolbar theme both states
        // look the same.
        inactiveColor = activeColor;
        int resId = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeAttrs.getThemeAccentColor(ThemeAttrs.getThemeStyle(this, resId), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint according to the mode.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the result is true. From API 23
     * on, the result comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns false only when the phone type is NONE. If no TelephonyManager is returned,
     * telephony is assumed and the result is true. The ringtone entry is hidden and refused on
     * devices without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (manager != null) {
            return !(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Lowercases the type name and appends a suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Formats an item as its title followed by a parenthesised list of artist, album and year,
     * skipping empty parts, then adds the URI if the item asks for it. An untitled item falls back
     * to its URI alone. For example, title Song, artist A, no album and year 1999 gives Song (A,
     * 1999). The result is formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // showUri is only consulted for titled items, because the untitled branch already
                // uses the URI.
                if (item.showUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    saveToStorageWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service, then asks it to play the list's current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    // The action and class come from the bound instance, so the intent targets the
                    // same service class that is bound.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixdevo.kwessi.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixdevo.kwessi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingCurrentPlaylist also guarantees that audioService is non-null before it
                // is used here.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // When the service is not on this list, only this list's current index moves,
                    // and the rows are redrawn to show it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()){
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored preference rather than playlist.shuffleMode, so it
                // follows the mode last saved.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap advances one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The item is stored and progress dialog 3 is opened. onPrepareDialog then starts the
        // fetch, which ends by showing dialog 2.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Cases 1 to 3 pass their group id on as the request code. The code later maps 1, 2 and 3
        // to the ringtone, notification and alarm sound types.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a system sound needs the write-settings grant before the storage
                    // permission step. If the grant is missing, requestWriteSettingsPermission
                    // stores the pair and onActivityResult resumes it.
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Share builds its text from the chosen row, not from whatever the service is
                // currently playing.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download and play once downloaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only cacheable items that are not live streams are downloaded. Other items
                    // fall through to the final return true with no action.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Extras are not part of PendingIntent matching. A fresh request code from
                        // RequestCodes.next therefore stops an older autoplay intent with
                        // different extras from being returned instead of this one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixdevo.kwessi.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.ixdevo.kwessi.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixdevo.kwessi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixdevo.kwessi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixdevo.kwessi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio536944_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixdevo.kwessi.extra.TITLE", title);
                        }
                        // A second PendingIntent, which loads the playlist file through the
                        // manager, travels inside the play intent.
                        Intent loadIntent = Audio536944_PlaylistManager.createLoadIntent(this,
                                "Audio536944_playlist.json");
                        playIntent.putExtra("com.ixdevo.kwessi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same download is
                        // sent as an intent, and startService starts the service if needed.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.ixdevo.kwessi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixdevo.kwessi.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixdevo.kwessi.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixdevo.kwessi.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Same split between a bound call and an intent as group 11, but with
                        // AUTOPLAY false and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.ixdevo.kwessi.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixdevo.kwessi.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.ixdevo.kwessi.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.ItemState itemState = cacheService.cacheMap.getItemState(uri);
                            // Only QUEUED or DOWNLOADING items are cancelled. The cancel goes to
                            // FileDownloader with the URI, the current time and the cache file
                            // name. Other states fall through to the final return true.
                            if (itemState == CacheItem.ItemState.QUEUED
                                    || itemState == CacheItem.ItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.ixdevo.kwessi.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.ixdevo.kwessi.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.ixdevo.kwessi.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.ixdevo.kwessi.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the row, like a tap.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the service holds this playlist and
            // canControl allows the row. Otherwise they return true without doing anything.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canControl(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setResetPosition(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canControl(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setResetPosition(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Group 18 rewinds a row. On the list the service holds, it seeks the service to 0 and
            // zeroes the cached progress. On any other list it only zeroes the cached progress,
            // which needs the cache service. Rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canControl(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setResetPosition(false);
                        audioService.seek(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, either directly or through a DELETE intent when
            // the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.ixdevo.kwessi.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixdevo.kwessi.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio536944_activity_title);
        // The stub is replaced by the music_controls layout. NO_ID leaves the inflated root with
        // the id it has in its layout.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The same fields are filled lazily by updatePlayPauseButtons, hence the null checks
        // before each lookup.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip a relayout when only the item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The full class name is compared with the package name plus each entry, so entries are
        // names relative to the package. With package com.ixdevo.kwessi, the entry Audio536944
        // matches this class.
        if (activityIndex == -1) {
            String [] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String javaName = getClass().getName();
            String nameInPackage = this.getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < activityClassNames.length; i++) {
                if (javaName.equals(nameInPackage + activityClassNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean restored;
        // restored ends true if dialog 2 was open or a track info fetch was running. Either case
        // makes the playlist load pass 0 as the maximum age instead of one day.
        if (savedInstanceState != null) {
            restored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restored;
            // Each key here must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is shown at once, before the service binds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restored = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. The value is consumed in onServiceConnected or
            // refreshAdapter, whichever has both the playlist and the service first. A recreated
            // screen keeps the launching intent, so only the first start reads it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // If the manager is already loading, the playlist arrives through PlaylistManagerReceiver.
        // In that case only the menu flags are set here, and the spinner restarts if an expansion
        // is running.
        if (!Audio536944_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, passed to the manager
                // as the maximum age of the saved playlist.
                long millisecs = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || restored) {
                    millisecs = 0;
                }
                loadPlaylist(millisecs);
            } else {
                // A non-expandable playlist is built at once from four resource arrays of files,
                // titles, descriptions and types, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio536944/playlist_978058_850642_536944";
                expander.state = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio536944_track_files);
                String[] titles = resources.getStringArray(R.array.Audio536944_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio536944_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio536944_track_types);
                expander.setTracks(files, titles, descriptions, types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from preferences, so the new playlist starts in the modes the
                // user last chose.
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.owner = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio536944_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // While this screen is in front, the hardware volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived tint. onToolbarSwatchReady may recolor the bar later.
        applyThemeColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load from the superclass reloads the content ad slot.
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    // The no_track placeholder is not a real title, so it is never shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title string instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View liveHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View liveLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView liveTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (liveHeadingView != null) {
                            liveHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (liveLineView != null) {
                            liveLineView.setVisibility(View.VISIBLE);
                        }
                        if (liveTextView != null) {
                            liveTextView.setText(trackInfoShoutcast);
                            liveTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (liveHeadingView != null) {
                            liveHeadingView.setVisibility(View.GONE);
                        }
                        if (liveLineView != null) {
                            liveLineView.setVisibility(View.GONE);
                        }
                        if (liveTextView != null) {
                            liveTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out.
                            // ScrollView clamps scrollTo to the current content height, so
                            // scrolling now could stop short.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams use StreamMetadataTask unless isNewHtml rejects the URI, in which
                // case the dialog opens with empty metadata. Files use AssetMetadataTask for
                // bundled assets and FileMetadataTask otherwise.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(
                                    new StreamInfoListener(this, audioItem), new TrackInfoFailure(this));
                            trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        // The tag fetches report on the main thread; FileInfoCallback removes the
                        // progress dialog before the info dialog is shown so the two never stack.
                        TrackInfoCallback callback = new FileInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback, new TrackInfoFailure(this));
                            trackInfoTask = assetMetadataTask;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist.folder;
                                // Assets sit under the playlist folder when one is set. For
                                // example, folder audio and uri a.mp3 open audio/a.mp3.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(callback, new TrackInfoFailure(this));
                            trackInfoTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item, dialog 3 is removed on a later pass of the main loop, after
                    // showDialog has finished with it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                menuItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to the ringtone, notification and alarm sound types, and
     * pendingPermissionType holds the track index. The pending pair is cleared on every path,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The result arrays can be empty when a request is interrupted, hence the length
                // check before reading the first grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus expandStatus = Audio536944_PlaylistManager.getStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (expandStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A non-null item here means a fetch was running. onCreate treats its presence as restored
        // state.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixdevo.kwessi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixdevo.kwessi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Stores the result of bindService, so a failed bind leaves the flag false and is retried
        // on the next start.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.ixdevo.kwessi.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These filters are registered through LocalBroadcastManager, so only broadcasts sent
            // through the same manager in this process arrive.
            IntentFilter intentFilter = new IntentFilter("com.ixdevo.kwessi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixdevo.kwessi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixdevo.kwessi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixdevo.kwessi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixdevo.kwessi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixdevo.kwessi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixdevo.kwessi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio536944_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cleared view references are looked up again by refreshPlayerUi and setTrackTitle on
        // the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio536944_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fills dialog 2's fields for a live stream. With real metadata, the title gets the
     * now-playing text two line breaks below it. The status block then lists online or offline,
     * current and unique listeners, peak, maximum and bitrate on separate lines. With no metadata,
     * only the item title is used. Artist, album and year are always blank, and the description is
     * the item's.
     */
    private void setTrackInfoText(AudioItem audioItem, StreamMetadata metadata) {
        // The comparison is by identity with the shared empty instance, so only that exact object
        // counts as empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getNowPlaying().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getNowPlaying();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + lineSeparator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + lineSeparator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Extra metadata that prepareTrackInfo folds into dialog 2: the station name replaces a blank
     * title, and the comment is appended to the description.
     */
    String infoStationName;
    String infoComment;
    String infoStreamUrl;

    /**
     * Blanks every dialog 2 field. onPrepareDialog then hides every section except the title,
     * which shows the track_has_no_title string.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Ends the fetch of trackInfoItem and finishes the fields for dialog 2: an untitled track shows
     * the station name, and the description is the item's, followed by infoComment when not empty.
     */
    void prepareTrackInfo() {
        AudioItem audioItem = trackInfoItem;
        // Clearing the task and item first marks the fetch as finished. A later cancel of dialog 3
        // then cancels nothing, and a save no longer records a fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
            trackInfoTitle = infoStationName;
        }
        // The year and status block are always blanked, whatever the fetch filled in.
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = audioItem != null ? audioItem.description : "";
        if (infoComment != null && infoComment.length() > 0) {
            trackInfoDescription = trackInfoDescription != null && trackInfoDescription.length() > 0 ?
                    trackInfoDescription + System.getProperty("line.separator") + infoComment : infoComment;
        }
    }

    /**
     * Rewrites only the title line of an inflated dialog 2. The other sections keep what
     * onPrepareDialog set.
     */
    void refreshTrackInfoView() {
        if (trackInfoView != null) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle);
            }
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the inactive tint. SHUFFLE keeps the current icon and
     * switches it to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = activeColor;
                    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * differ only by tint: inactive for OFF, active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands the current playlist to the manager through a static setter rather than the intent,
     * then asks the manager to save it under the playlist file name. The setter runs before
     * startService, so the playlist is in place when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixdevo.kwessi.Audio536944.PlaylistManager.action.SAVE", null, this,
                Audio536944_PlaylistManager.class);
        intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILENAME", "Audio536944_playlist.json");
        Audio536944_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Second step of the sound-setting flow. It stores the pending pair, then asks for
     * WRITE_EXTERNAL_STORAGE if that permission is not held, showing an explanation dialog first
     * when the system suggests one. Once the permission is granted, here or in
     * onRequestPermissionsResult, setAsSound runs for the track. Declining or cancelling resets
     * the pair.
     */
    private void saveToStorageWithPermission(int request, int type) {
        pendingPermissionRequest = request;
        pendingPermissionType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request, 1 to 3, is passed as the request
                                        // code, so onRequestPermissionsResult can tell which sound
                                        // type was meant.
                                        ActivityCompat.requestPermissions(Audio536944.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm sound types
            switch (request) {
                case 1:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Stores the pair and, on OK, opens the system screen that allows settings writes for this
     * package, with request code 50. onActivityResult continues from there. Cancel or dismissal
     * resets the pair.
     */
    private void requestWriteSettingsPermission(int request, int type) {
        pendingPermissionRequest = request;
        pendingPermissionType = type;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixdevo.kwessi"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Cancelling
     * the dialog itself goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                // Cancel button using the same listener
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age.
     * PlaylistManagerReceiver reacts to the reply: PLAYLIST_LOADED adopts the result, and
     * PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ixdevo.kwessi.Audio536944.PlaylistManager.action.LOAD", null, this,
                Audio536944_PlaylistManager.class);
        intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILENAME", "Audio536944_playlist.json");
        intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager. An expander holding only this screen's id, modes
     * and owner becomes the manager's current playlist. The intent carries the resource ids of the
     * four track arrays and asks for a save afterwards. Unlike the build in onCreate, no tracks
     * are set here. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixdevo.kwessi.Audio536944.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio536944_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio536944/playlist_978058_850642_536944";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.owner = getClass().getName();
        Audio536944_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536944_track_files);
        intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536944_track_titles);
        intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio536944_track_descriptions);
        intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio536944_track_types);
        intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILENAME", "Audio536944_playlist.json");
        intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use, and scrolls to the saved list
     * position. With the service bound, it also consumes a pending autoplay or refresh. Playback
     * starts only when the service reports started, or paused on another list, so a pause on this
     * same list is left alone.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePlaybackState. The default of 0 scrolls to the top.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStarted() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStarted() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, reshuffling each when
     * shuffle is turned on. It then updates the indicator, stores the mode name and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sharedShuffle = false;
                // The service copy reuses this list's shuffled order when the sizes match or the
                // service has no items, so both walk the tracks in the same order. For example, 12
                // shuffled items against 12 service items are copied, but against 10 the service
                // shuffles on its own.
                if (playlist != null) {
                    if (playlist != null && playlist.shuffledItems != null && (servicePlaylist.items == null
                            || servicePlaylist.items.size() == 0
                            || playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        sharedShuffle = true;
                    }
                }
                if (!sharedShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named preference file is used rather than getPreferences, so the modes are not tied to the
     * activity class. The scroll and player state use getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixdevo.kwessi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to SEQUENTIAL. valueOf accepts only an exact constant
     * name. The fallbacks to the playlist, the service and SEQUENTIAL apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as loadShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Unlike shuffle, the service receives the mode through its setter, while the local playlist
     * field is set directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Gives the service a newly loaded or expanded playlist while keeping the service's current
     * track. If this screen's playlist and the service's match, the new list is handed over
     * directly. Otherwise a list that is not the service's is refused, and for the same list the
     * service's current item is located in the new one, first by equality and then by
     * case-insensitive URI.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetCounter();
                // Identity is tested first. Failing that, equality over ten fields decides whether
                // the screen and the service still agree.
                boolean sameOptions = playlist == servicePlaylist;
                if (!sameOptions) {
                    if (playlist instanceof Playlist) {
                        Playlist oldOptions = playlist;
                        sameOptions = ObjectUtils.equal(servicePlaylist.expandMode, oldOptions.expandMode) &&
                                ObjectUtils.equal(servicePlaylist.id, oldOptions.id) &&
                                ObjectUtils.equal(servicePlaylist.owner, oldOptions.owner) &&
                                ObjectUtils.equal(servicePlaylist.folder, oldOptions.folder) &&
                                ObjectUtils.equal(servicePlaylist.shuffleMode, oldOptions.shuffleMode) &&
                                ObjectUtils.equal(servicePlaylist.titles, oldOptions.titles) &&
                                ObjectUtils.equal(servicePlaylist.repeatMode, oldOptions.repeatMode) &&
                                ObjectUtils.equal(servicePlaylist.savedAt, oldOptions.savedAt) &&
                                ObjectUtils.equal(servicePlaylist.items, oldOptions.items) &&
                                ObjectUtils.equal(servicePlaylist.shuffledItems, oldOptions.shuffledItems);
                    }
                }
                if (!sameOptions) {
                    // A new playlist that is not the service's list is not handed to the service
                    // at all.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index still points at its current item, that index is
                    // reused. For example, index 3 holding the playing item makes track 3 current
                    // in the new list. An index that is invalid in the new list leaves its current
                    // index unchanged.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist, by item and then by URI
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String currentUri = currentItem.uri;
                                if (newPlaylist.items != null && currentUri != null) {
                                    for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index, in the activity's own preferences. Nothing
     * is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns false for a null URI or for the URI stored in lastBadHtml, and true otherwise. No
     * state is changed.
     */
    private boolean isNewHtml(String uri) {
        boolean newHtml;
        if (uri == null || uri.equals(lastBadHtml)) {
            newHtml = false;
        } else {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * True only if the cache service is bound, the name is non-empty, and the path the service
     * gives for it exists on disk. CacheSyncTask calls it from its worker thread.
     */
    private boolean isFileCached(String fileName) {
        boolean result = false;
        if (audioCacheService != null) {
            if (fileName != null && fileName.length() > 0) {
                File file = new File(audioCacheService.getItemPath(fileName));
                if (file.exists()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Ends the fetch and, on a later pass of the main loop, replaces progress dialog 3 with dialog
     * 2 filled from the stream metadata. The task is cleared first, so a late cancel of dialog 3
     * no longer acts on it.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoText(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache service's item states with the files on disk and with the player, on a
     * worker thread, then redraws the list if anything changed. onStop cancels it, and a cancelled
     * task skips the redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio536944 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistItemsUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only mounts also count, since the checks below only test whether the cached
                // files exist.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean networkAvailable = ConnectivityUtil.isOnline();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem;
                    // The service's current item counts only when the service holds this list.
                    // Otherwise a placeholder from AudioItem.none() stands in.
                    if (samePlaylist) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.none();
                    }
                    // The loop stops once the task is cancelled, leaving the remaining rows
                    // untouched.
                    for (int i = 0, n = activity.playlist.size(); i < n && !this.isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            // A row matches the playing item when their normalized URIs are equal,
                            // ignoring case.
                            final boolean sameItem = activeItem != null && playlistItem.uri != null &&
                                    activeItem.uri != null &&
                                    AudioItem.normalizeUri(playlistItem.uri).equalsIgnoreCase(
                                            AudioItem.normalizeUri(activeItem.uri));
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keepOffline) {
                                    if (!(externalStorageAvailable && activity.isFileCached(cacheItem.fileName))) {
                                        // The offline file has disappeared
                                        activity.audioCacheService.setFlag(uri, false);
                                        playlistItemsUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    if (externalStorageAvailable && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.ItemState.NONE);
                                    }
                                    playlistItemsUpdated = true;
                                }
                                final CacheItem.ItemState itemState = cacheItem.state;
                                // QUEUED items are downloaded when the network is up. PLAYING or
                                // STREAMING items that are no longer the service's current item on
                                // this list become STOPPED.
                                if (networkAvailable && itemState == CacheItem.ItemState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((itemState == CacheItem.ItemState.PLAYING
                                        || itemState == CacheItem.ItemState.STREAMING)
                                        && (!samePlaylist || !sameItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.ItemState.STOPPED);
                                    playlistItemsUpdated = true;
                                }
                            }
                            // The row the service is on takes STREAMING, PLAYING or PAUSED from
                            // the service's live state. A stopped service leaves the row as it is.
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.ItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.ItemState.PLAYING);
                                    }
                                    playlistItemsUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.ItemState.PAUSED);
                                    playlistItemsUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not available; update the cache state of each item
                    for (int i = 0, n = activity.playlist.size(); i < n && !this.isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Only file presence is checked here, since without a service
                                // there is no playing state to mirror. continue skips rows that
                                // need no change.
                                if (cacheItem.keepOffline) {
                                    if (externalStorageAvailable && activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.ItemState.NONE);
                                    }
                                }
                                playlistItemsUpdated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistItemsUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistItemsUpdated = (Boolean) result;
            if (!this.isCancelled() && playlistItemsUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Like setTotalTime, it looks the view up once and caches it, and does nothing when the layout
     * has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves this list's current index to the row, hands the list to the service and sends a play
     * intent for that index. Nothing is sent when the adapter has no item at the index or the
     * service is unset. If the binding was lost, the same intent is used to bind again. Otherwise
     * the controls are refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null && adapter.playlist != null) {
            audioItem = adapter.playlist.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setResetPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixdevo.kwessi.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi rewrite the title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Removes the pending blink and leaves the time visible. It does nothing before the time view
     * has been looked up.
     */
    private void stopStatusBlinking() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.handler.removeCallbacks(statusBlinker.runnable);
            statusBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds this list. Every
     * other case shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isMyPlaylist = false;
        if (playing) {
            isMyPlaylist = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isMyPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isMyPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is set and holds a playlist that isSamePlaylist accepts. The player's
     * state is not checked.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Syncs the control bar with the service. When the service holds this list, the seek bar is
     * enabled with the track duration as its range, position and length are shown, the updater is
     * started while playing, and user drags are wired to seeks. Otherwise everything returns to a
     * blank no_track state and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar uses the same units as getPosition and getDuration, so a
                    // dragged progress value passes straight to seek.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. Only user drags seek, and only while
                // the service still holds this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seek(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running flag stops a second post while blinking is already active. The first toggle
     * comes after the blinker's interval.
     */
    private void startStatusBlinking() {
        if (statusBlinker != null) {
            if (!statusBlinker.running) {
                statusBlinker.handler.postDelayed(statusBlinker.runnable, statusBlinker.interval);
                statusBlinker.running = true;
            }
        }
    }

    /**
     * Needs a writable mount (MEDIA_MOUNTED only). Live streams are refused, and so is the
     * ringtone type on devices without telephony. The actual setting is done by SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range index leaves the item null, which shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the sound type go to
                            // SetRingtoneService. SetRingtoneReceiver listens for that service's
                            // RINGTONE_SET and ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixdevo.kwessi.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixdevo.kwessi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixdevo.kwessi.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Reacts to the player's local broadcasts, but only while the service holds this list, so
     * playback of another list leaves these controls alone. State changes update the buttons,
     * blink and time, then redraw the rows. Position, now-playing text and error broadcasts each
     * update one element.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixdevo.kwessi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixdevo.kwessi.extra.STATE");
                // The STATE extra must carry an exact PlayerState constant name, since valueOf
                // accepts nothing else.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Paused shows the play button and starts blinking the time. Playing refreshes
                    // the whole bar and stops the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlinking();
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlinking();
                        break;
                    // Stopped zeroes the position and, if a real title was shown, blanks it. The
                    // no_track text is kept as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the service's title, with the
                    // time at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.ixdevo.kwessi.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.ixdevo.kwessi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else {
                    if ("com.ixdevo.kwessi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying = intent.getStringExtra("com.ixdevo.kwessi.extra.NOW_PLAYING_TEXT");
                        // Empty text shows no_track. Text that arrives once the service has
                        // stopped is replaced by a blank while a real title is shown.
                        if (nowPlaying == null || nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.no_track);
                        } else {
                            if (audioService != null) {
                                if (audioService.getState() == AudioService.PlayerState.Stopped) {
                                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                        nowPlaying = "";
                                    }
                                }
                            }
                        }
                        setTrackTitle(nowPlaying);
                    } else {
                        // TRACK_CHANGED arrives here but changes nothing. Only ERROR shows its
                        // message in the title line.
                        if (!"com.ixdevo.kwessi.broadcast.TRACK_CHANGED".equals(action)
                                && "com.ixdevo.kwessi.broadcast.ERROR".equals(action)) {
                            String error = intent.getStringExtra("com.ixdevo.kwessi.extra.ERROR_MESSAGE");
                            if (error != null) {
                                setTrackTitle(error);
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdevo.kwessi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.ixdevo.kwessi.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * with the stored modes, reconcile it with the service and redraw. LOADED also saves it again
     * and refreshes the player, while EXPANDED stops the spinner. NOT_LOADED starts an expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist is replaced: the service gets the new list
                // if it had none or was on the old one.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio536944_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlayerUi();
                    // A paused service on the new list restarts the blinking time, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startStatusBlinking();
                    }
                }
            } else {
                if ("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean playing = audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = loadRepeatMode();
                        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                        Playlist currentPlaylist = Audio536944_PlaylistManager.getCurrentPlaylist();
                        if (currentPlaylist != null) {
                            playlist = currentPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            applyPlaylist(playlist);
                            refreshAdapter();
                            updateShuffleIndicator(loadShuffleMode());
                            updateRepeatIndicator(loadRepeatMode());
                            if (playing) {
                                audioService.setPlaylist(playlist);
                                audioService.trackIndex = 0;
                            }
                        }
                        stopRefreshAnimation();
                    } else {
                        if ("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String status = intent.getStringExtra("com.ixdevo.kwessi.PlaylistManager.extra.STATUS");
                                if (status != null) {
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                                    switch (playlistStatus) {
                                        case ERROR_EXPANDING:
                                           stopRefreshAnimation();
                                           break;
                                        case ERROR_LOADING:
                                        case ERROR_SAVING:
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the spinner view and drops any deferred spin request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * With the menu item present, the spinner starts now and no deferral is kept. Otherwise the
     * request waits for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }
}
