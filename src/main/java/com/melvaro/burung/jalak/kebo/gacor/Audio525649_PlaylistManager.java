/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome by local broadcast. onHandleIntent dispatches by action: LOAD reads a PlaylistCache from
 * a private file and checks its age, EXPAND builds a new playlist from four string-array resources
 * on top of the statically held loaded playlist, and SAVE writes that playlist through a
 * PlaylistCache. Each step records a PlaylistStatus in shared preferences, which other components
 * query through the static helpers. CANCEL is caught in onStartCommand on the main thread, which
 * flags the current cache and expander so the worker sees it after its long steps.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaro.burung.jalak.kebo.gacor.Playlist.PlaylistCache;
import com.melvaro.burung.jalak.kebo.gacor.Playlist.PlaylistCache.CacheState;
import com.melvaro.burung.jalak.kebo.gacor.Playlist.PlaylistExpander;
import com.melvaro.burung.jalak.kebo.gacor.Playlist.PlaylistExpander.ExpanderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio525649_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.melvaro.burung.jalak.kebo.gacor.Audio525649.PlaylistManager.";
	public static final String BROADCAST_PREFIX = "com.melvaro.burung.jalak.kebo.gacor.Audio525649.PlaylistManager.broadcast.";
	public static final String PREFS_KEY = "com.melvaro.burung.jalak.kebo.gacor.Audio525649.PlaylistManager";

	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	public static final String EXTRA_PREFIX = "com.melvaro.burung.jalak.kebo.gacor.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance. LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	public static String getActionPrefix() {return ACTION_PREFIX;}
	static Playlist getLoadedPlaylist() {return loadedPlaylist;}
	static void setLoadedPlaylist(Playlist playlist) {loadedPlaylist = playlist;}

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * error and not-loaded broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so once this returns, readStatus from another
				// component sees the new status.
				editor.commit();
			}
		}
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS")) {
			// contains is checked first, so the default is never used; valueOf throws if the
			// stored text names no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
			null, context, Audio525649_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any
		// age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio525649_PlaylistManager() {
		super("Audio525649_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent always sends 0 instead.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
				if (fileName==null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				// A cancel that arrives during the load wins: any playlist that was read is
				// dropped and CANCELLED_LOADING is reported.
				if (cancelled || (cache!=null && cache.isCancelled()) || (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING), and
				// the broadcast passes it on in EXTRA_STATUS.
				if (playlist==null) { // load unsuccessful		
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					// Becomes the base for later EXPAND and SAVE requests.
					loadedPlaylist = playlist;
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four ids must name string-array resources; the default 0 names none, so
				// getResources().getStringArray throws.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, so savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfter = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist!=null) {
					Resources res = getResources();
					if (res!=null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it while it
						// is building.
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if (expander!=null) {
							String[] files			= res.getStringArray(filesResId);
							String[] titles			= res.getStringArray(titlesResId);
							String[] descriptions	= res.getStringArray(descriptionsResId);
							String[] trackTypes		= res.getStringArray(trackTypesResId);
							// The list metadata comes from the loaded playlist, and the tracks
							// come only from the resource arrays.
							expander.listType = playlist.listType;
							expander.contentType = playlist.contentType;
							expander.source = playlist.source;
							expander.description = playlist.description;
							expanded = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}

				// A cancel during the build is reported as CANCELLED_EXPANDING, even if a playlist
				// was built.
				if (expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded==null) { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService hears of the expansion before the broadcast and before
				// loadedPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);

				if (expanded!=null) {
					// report success
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the shared playlist means a later SAVE writes the expanded
					// version.
					loadedPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				playlist = expanded;
				if (saveAfter) {
					// The save runs on this same worker thread, so the status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// no action
			}
		}
	}

	/**
	 * Checks its inputs, writes the playlist through a new PlaylistCache into a private file, and
	 * broadcasts SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Stored in the field so a cancel or onDestroy can change its state.
		cache = new PlaylistCache(playlist);
		if (cache==null) return;
	
		try {
			cache.state = CacheState.SAVING;
			DataOutputStream outStream = null;
			try {
				// Private mode replaces any existing file with the same name.
				outStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				cache.write(outStream);
				cache.state = CacheState.COMPLETE;
			} catch (IOException e) {
				cache.state = CacheState.FAILED;
				// Rethrown after marking FAILED so the outer catch reports ERROR_SAVING; an
				// IOException from flush or close reaches that catch too.
				throw e;
			} finally {
				// close runs even if flush throws.
				if (outStream!=null) {try {outStream.flush();} finally {outStream.close();}}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private volatile PlaylistExpander expander;
	private volatile PlaylistCache cache;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (cache!=null) cache.state = CacheState.CANCELLED;
				if (expander!=null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the loaded playlist, or null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		cache = new PlaylistCache();
		if (cache==null) return null;
	
		try {
			// The time is taken before the load, so time spent reading does not add to the age.
			long now = System.currentTimeMillis();
			cache.load(this, filename);
			if ((!cache.isCancelled()) && cache.state!=CacheState.FAILED) {
				long age = now - cache.timestamp;
				// Example: with a limit of 86400000 and a timestamp 90000000 ms before now, age
				// 90000000 is past the limit, so the result is STALE. A timestamp in the future
				// gives a negative age and is also STALE.
				if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE); return null;
				}
				Playlist playlist = new Playlist(cache, this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			} else if (cache.state==CacheState.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status set just before each call, which tells them which step failed.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, a write in progress is not marked cancelled; otherwise an
		// unfinished load or save is flagged.
		if (this.status!=PlaylistStatus.SAVING && cache!=null &&
			(cache.state==CacheState.LOADING || cache.state==CacheState.SAVING)) {
			cache.state = CacheState.CANCELLED;
		}
		
		// A queued or running expansion is stopped so it does not go on after the service is gone.
		if (expander!=null &&
			(expander.state==ExpanderState.RUNNING || expander.state==ExpanderState.QUEUED)) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
