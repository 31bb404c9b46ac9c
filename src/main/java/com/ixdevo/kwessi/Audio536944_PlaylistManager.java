/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each request records its progress as a PlaylistStatus, both in the
 * status field and in shared preferences under STATUS, and the static isLoading, isSaving and
 * isExpanding queries read that value back from any context. Results go out as local broadcasts:
 * loaded, not loaded, expanded, saved, or an error that carries the status name. EXPAND and SAVE
 * work from the static currentPlaylist, so a LOAD or setCurrentPlaylist must come first. A CANCEL
 * intent is handled in onStartCommand before it is queued, and it flags the running loader and
 * expander.
 */
package com.ixdevo.kwessi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio536944_PlaylistManager extends IntentService {
    /**
     * Written by LOAD and EXPAND on the worker thread and by setCurrentPlaylist, and read by
     * EXPAND, SAVE and getCurrentPlaylist, so it outlives any one request and any one service
     * instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set in onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * which is why it is volatile; once set it is never cleared for this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio536944_PlaylistManager()
    {
        super("Audio536944_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file with a max age of 0, which loadPlaylist treats as
     * no limit; an intent without this extra would get one day instead, the default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.ixdevo.kwessi.Audio536944.PlaylistManager.action.LOAD", null, context, Audio536944_PlaylistManager.class);
        intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader kept in the loader field, so onStartCommand and
     * onDestroy can cancel it. Returns the playlist only when the load was not cancelled, did not
     * fail and passed the age check. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled or FAILED load returns null without changing the status, so
     * LOADING remains.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // The time is taken before the load, so the age leaves out the time spent reading
                // the file.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((!this.loader.isCancelled()) && (this.loader.state != Playlist.PlaylistLoader.LoadState.FAILED))
                {
                    // Example: with a limit of one day (86,400,000 ms) and savedAt 90,000,000 ms
                    // before now, the age exceeds the limit, so the result is STALE and null. A
                    // negative age, where savedAt is later than now, is also treated as stale.
                    long age = now - this.loader.savedAt;
                    // A non-positive maximum age accepts a playlist of any age.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(this.loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the new playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException notFound)
            {
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the stored status, so any context can query it without a bound service. Returns
     * UNKNOWN when the key is absent; a stored string that is not a constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixdevo.kwessi.Audio536944.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
            playlistStatus = sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
        return playlistStatus;
    }

    public static String getActionPrefix()
    {
        return "com.ixdevo.kwessi.Audio536944.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use, without going through
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips writing and goes straight to
     * ERROR_SAVING and an error broadcast. On success the status becomes SAVED and PLAYLIST_SAVED
     * is broadcast with the file name. An IOException from opening, writing, flushing or closing
     * ends in ERROR_SAVING instead.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try
            {
                Playlist.PlaylistLoader saver = this.loader;
                // The state later moves to DONE or FAILED, so a loader that onDestroy sees as
                // SAVING is in the middle of a write.
                saver.state = Playlist.PlaylistLoader.LoadState.SAVING;
                DataOutputStream outputStream = null;
                try
                {
                    // MODE_PRIVATE replaces any existing file.
                    outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                    saver.write(outputStream);
                    saver.state = Playlist.PlaylistLoader.LoadState.DONE;
                }
                catch (IOException writeException)
                {
                    saver.state = Playlist.PlaylistLoader.LoadState.FAILED;
                    // Rethrown so that the outer catch skips the SAVED status and its broadcast.
                    throw writeException;
                }
                finally
                {
                    // An exception from flush or close also reaches the outer catch, so SAVED is
                    // never reported for it. The stream is closed even when the flush fails.
                    if (outputStream != null)
                    {
                        try
                        {
                            outputStream.flush();
                        }
                        finally
                        {
                            outputStream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the field first, then writes the name synchronously with commit, so a getStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixdevo.kwessi.Audio536944.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Both the file name and the playlist id are added only when non-null, so receivers must treat
     * each as optional.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These queries read the stored status, not the field, so they reflect the last request made
     * by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, but LOADING and SAVING do
        // not count for each other.
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any request runs, because every result is sent through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still LOADING or SAVING is flagged CANCELLED, except while the status is
        // SAVING, so a save in progress is not marked cancelled. A pending or running expander is
        // cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
                && ((this.loader.state == Playlist.PlaylistLoader.LoadState.LOADING) || (this.loader.state == Playlist.PlaylistLoader.LoadState.SAVING)))
        {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null)
                && ((this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // A missing or empty file name fails at once with ERROR_LOADING and no read.
            if ("com.ixdevo.kwessi.Audio536944.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILENAME");
                // Without this extra the limit defaults to one day; createLoadIntent always passes
                // 0.
                long maxAgeMillis = intent.getLongExtra("com.ixdevo.kwessi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((fileName == null) || ("".equals(fileName)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the null result, so a cancelled read reports
                // CANCELLED_LOADING rather than not loaded.
                if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Null here covers stale, missing, unreadable and failed loads. The broadcast
                // carries the status that loadPlaylist set, or LOADING if the loader failed
                // without an exception.
                if (loadedPlaylist == null)
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast, so receivers that call getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            // Builds a new playlist from currentPlaylist's metadata and four string-array
            // resources named by ids in the extras; with no current playlist, the request ends in
            // ERROR_EXPANDING and carries no id.
            if ("com.ixdevo.kwessi.Audio536944.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null)
                {
                    String playlistId = source.id;
                    // The 0 default is not a valid resource id, so getStringArray throws
                    // Resources.NotFoundException when one of these extras is missing.
                    int filesResId = intent.getIntExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixdevo.kwessi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixdevo.kwessi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixdevo.kwessi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A save needs the flag and a file name that is not empty; a null name passes
                    // this test, and savePlaylist then rejects it with ERROR_SAVING.
                    if ((!"".equals(fileName))
                            && (intent.getBooleanExtra("com.ixdevo.kwessi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                        saveAfterExpanding = true;
                    Playlist expanded = null;
                    // A CANCEL that has already been received skips building the playlist.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    }
                    else if (source != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = source.description;
                                playlistExpander.author = source.author;
                                playlistExpander.category = source.category;
                                playlistExpander.artwork = source.artwork;
                                // The player takes only a playlist of the same id and owner.
                                playlistExpander.owner = source.owner;
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build, so a cancel during expand throws away the result.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // On success AudioService is told first, then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is broadcast. The optional save runs only after that, with
                    // its own SAVED or error broadcast.
                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.ixdevo.kwessi.Audio536944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.ixdevo.kwessi.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expanded, fileName);
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.ixdevo.kwessi.Audio536944.PlaylistManager.action.SAVE".equals(action))
            {
                // Writes whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixdevo.kwessi.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.ixdevo.kwessi.Audio536944.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ("com.ixdevo.kwessi.Audio536944.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
