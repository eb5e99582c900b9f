/*
 * Shows the playlist's tracks, marks the downloaded ones, lets a long press download or delete a
 * track, and opens a track info dialog on a tap. onCreate registers local receivers for playlist
 * and cache broadcasts, binds AudioCacheService and starts loading the saved playlist; if none is
 * saved, the playlist receiver builds one from resource arrays and starts an expand-and-save
 * request. A track info request posts a timed fallback on the activity's handler and asks either a
 * stream task or a background retriever; whichever answers first cancels the fallback, fills the
 * shared trackInfo fields, builds the text and shows the dialog.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The audio screen: the playlist's tracks, their downloads and their track info.
 */
public class Audio525649 extends AppCompatActivity {

    /**
     * Passed with the app name to PlaylistExpander when no saved playlist exists.
     */
    static final String PLAYLIST_ID = "525649";
    /**
     * Used for both the initial load request and the expand request's save, so a playlist built
     * once is found by the next load.
     */
    static final String PLAYLIST_FILENAME = "audio_525649_playlist";
    /**
     * Selected in the cache service as soon as the binding is made.
     */
    static final String CACHE_FILENAME = "audio_525649_cache";
    /**
     * After this delay the fallback shows only the track's title and description.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Ids for showDialog; onCreateDialog builds the matching dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    protected Toolbar toolbar;
    private ArrayAdapter<AudioItem> adapter;
    /**
     * Results from worker threads are posted here so dialogs are touched on the activity's thread;
     * onDestroy drops every pending post, including the fallback.
     */
    private final Handler handler = new Handler();
    /**
     * Null until the binding is made and after a disconnect; getView and the context menu check
     * for it.
     */
    private AudioCacheService cacheService;

    // track info of the last request, shown by the track info dialog
    String lastHtml;
    /**
     * Set when a track info dialog is shown and cleared by that dialog's dismiss listener.
     */
    boolean showingTrackInfo;
    /**
     * These fields are filled by whichever answer comes first and read by buildTrackInfoText; each
     * path sets all of them, so no value from an earlier track survives.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    private String trackInfoText = "";
    /** The fallback of the pending track info request, or null when none is pending. */
    private Runnable pendingTrackInfo;

    /**
     * The binder is cast without a check, so the service must return a LocalBinder of
     * AudioCacheService.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.selectFile(CACHE_FILENAME, false);
            // Rows drawn before the binding show no download mark, so they are redrawn now.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Handles the three playlist broadcasts registered in onCreate.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio525649_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // no saved playlist: build it from the app's track arrays and save it
                Audio525649_PlaylistManager.setLoadedPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
                // The four resource ids name the files, titles, descriptions and types of the
                // tracks, and the save flag writes the result to PLAYLIST_FILENAME.
                Intent expand = new Intent(Audio525649_PlaylistManager.ACTION_EXPAND, null,
                        Audio525649.this, Audio525649_PlaylistManager.class);
                expand.putExtra(Audio525649_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio_525649_files);
                expand.putExtra(Audio525649_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio_525649_titles);
                expand.putExtra(Audio525649_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audio_525649_descriptions);
                expand.putExtra(Audio525649_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio_525649_track_types);
                expand.putExtra(Audio525649_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                expand.putExtra(Audio525649_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // LOADED and EXPANDED both land here; a null playlist leaves the list empty.
                showPlaylist(Audio525649_PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    /**
     * Any cache broadcast redraws every row, since each row reads its download mark from the
     * service.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_525649);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        adapter = new ArrayAdapter<AudioItem>(this, R.layout.audio_525649_item, new ArrayList<AudioItem>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, so both texts and the mark are set on every call.
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.audio_525649_item, parent, false);
                AudioItem track = getItem(position);
                ((TextView) row.findViewById(R.id.track_title)).setText(track.title);
                ((TextView) row.findViewById(R.id.track_description)).setText(track.description);
                // While the service is unbound every row shows as not downloaded.
                boolean downloaded = cacheService != null && cacheService.isCached(track.file);
                row.findViewById(R.id.track_downloaded).setVisibility(downloaded ? View.VISIBLE : View.GONE);
                return row;
            }
        };
        ListView list = findViewById(R.id.track_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                requestTrackInfo(adapter.getItem(position));
            }
        });
        // A long press then opens the track menu built in onCreateContextMenu.
        registerForContextMenu(list);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Audio525649_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio525649_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio525649_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // Broadcasts carrying the DEFAULT category still match, as every category of an intent
        // must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        filter = new IntentFilter("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.DELETED");
        filter.addAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, filter);

        // BIND_AUTO_CREATE starts the cache service if it isn't running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Sent after both receivers are registered, so the load's answer broadcast has a receiver.
        startService(Audio525649_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        // Stops a pending fallback or posted result from running on the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        // The list is cleared first, so a second broadcast replaces the tracks instead of adding
        // duplicates.
        adapter.clear();
        if (playlist != null) {
            adapter.addAll(playlist.tracks);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_525649, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.audio_525649_track, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Without the bound service neither menu item can act, so the default handling is used.
        if (cacheService == null || info == null) {
            return super.onContextItemSelected(item);
        }
        // info.position is the long-pressed row, so the item acts on that track.
        AudioItem track = adapter.getItem(info.position);
        if (item.getItemId() == R.id.menu_download) {
            cacheService.downloadFile(track.file);
            return true;
        } else if (item.getItemId() == R.id.menu_delete_download) {
            cacheService.deleteCachedFile(track.file);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows the progress dialog and asks for the track's info: a stream's status page, or a file's
     * tags read off the main thread. The fallback shows the title and description after a timeout,
     * unless an answer comes first.
     */
    void requestTrackInfo(final AudioItem track) {
        showDialog(DIALOG_PROGRESS);
        // The fallback is kept so an answer can remove it from the handler before it runs.
        pendingTrackInfo = new TrackInfoFallback(this, track);
        handler.postDelayed(pendingTrackInfo, TRACK_INFO_TIMEOUT_MILLIS);
        // A track typed "stream" is asked for its listener stats; every other type is read as a
        // media file.
        if ("stream".equals(track.trackType)) {
            new TrackMetadataTask(track.file, new StreamInfoCallback(this, track)).start();
            return;
        }
        final FileInfoCallback callback = new FileInfoCallback(this, track);
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The file field is used as a URL with no extra headers.
                retriever.setDataSource(track.file, new HashMap<String, String>());
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                final TrackInfo info;
                // When no tag is present the callback gets null and shows just title and
                // description.
                if (artist == null && album == null && year == null) {
                    info = null;
                } else {
                    info = new TrackInfo();
                    // Missing tags become "" so buildTrackInfoText leaves those lines out.
                    info.artist = artist != null ? artist : "";
                    info.album = album != null ? album : "";
                    info.year = year != null ? year : "";
                }
                // Posted so the dialog is changed on the handler's thread, not the worker's.
                handler.post(() -> callback.onTrackInfo(info));
            } catch (RuntimeException e) {
                // Both posts run in order: the fallback is cancelled first, then TrackInfoError
                // removes the progress dialog and shows the toast.
                handler.post(() -> cancelTrackInfoFallback(Audio525649.this));
                handler.post(new TrackInfoError(Audio525649.this));
            } finally {
                try {
                    // Runs on success and failure alike; an IOException from release is ignored.
                    retriever.release();
                } catch (java.io.IOException ignored) {
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs created here are kept per id by the activity, so later showDialog calls reuse
        // them.
        if (id == DIALOG_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.track_info_loading));
            progress.setIndeterminate(true);
            return progress;
        } else if (id == DIALOG_TRACK_INFO) {
            // Title and text are read only when the dialog is created, which is why every answer
            // removes the old dialog before showDialog.
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows the stream's stats in the track info dialog, with the track's title and description,
     * and ends the request.
     */
    static void showStreamInfo(Audio525649 owner, AudioItem track, ListenerStats stats) {
        // The fallback is cancelled so the timeout can't replace this dialog later.
        owner.removeDialog(DIALOG_PROGRESS);
        cancelTrackInfoFallback(owner);
        owner.trackInfoTitle = track.title;
        // Tag fields are cleared so values from an earlier file track don't appear beside stream
        // stats.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Formats current, peak and maximum listeners, bitrate and song title into one line of the
        // dialog text.
        owner.trackInfoShoutcast = owner.getString(R.string.track_info_listeners, stats.currentListeners,
                stats.peakListeners, stats.maxListeners, stats.bitrate, stats.songTitle);
        owner.trackInfoDescription = track.description;
        buildTrackInfoText(owner);
        owner.showingTrackInfo = true;
        // Removed after the fields are set and before showDialog, so the dialog is rebuilt with
        // the new text.
        removeTrackInfoDialog(owner);
        owner.showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Ends the pending track info request: its fallback is cancelled.
     */
    static void cancelTrackInfoFallback(Audio525649 owner) {
        // The null check makes repeated calls harmless; the fallback itself calls this while
        // running, after which an answer finds nothing to cancel.
        if (owner.pendingTrackInfo != null) {
            owner.handler.removeCallbacks(owner.pendingTrackInfo);
            owner.pendingTrackInfo = null;
        }
    }

    /**
     * Builds the track info dialog's text from the track info fields, leaving out the empty ones.
     */
    static void buildTrackInfoText(Audio525649 owner) {
        StringBuilder text = new StringBuilder();
        // Example: with only artist and description set, the text is the formatted artist line, a
        // newline, then the description; album, year and stream lines are skipped.
        appendLine(text, owner.trackInfoArtist.isEmpty() ? "" : owner.getString(R.string.track_info_artist, owner.trackInfoArtist));
        appendLine(text, owner.trackInfoAlbum.isEmpty() ? "" : owner.getString(R.string.track_info_album, owner.trackInfoAlbum));
        appendLine(text, owner.trackInfoYear.isEmpty() ? "" : owner.getString(R.string.track_info_year, owner.trackInfoYear));
        appendLine(text, owner.trackInfoShoutcast);
        appendLine(text, owner.trackInfoDescription);
        owner.trackInfoText = text.toString();
    }

    /**
     * Null and empty lines are skipped, and a newline goes only between lines, never before the
     * first or after the last.
     */
    private static void appendLine(StringBuilder text, String line) {
        if (line != null && !line.isEmpty()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
    }

    /**
     * Drops the earlier track info dialog, so that showDialog builds it anew.
     */
    static void removeTrackInfoDialog(Audio525649 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Carries the activity and track into the stream task's answers.
     */
    static final class StreamInfoCallback implements TrackMetadataTask.MediaCallback {

        StreamInfoCallback(Audio525649 audio, AudioItem item) {
            owner = audio;
            track = item;
        }

        @Override
        public final void onLoaded(ListenerStats info) {
            showStreamInfo(owner, track, info);
        }

        @Override
        public final void onStatus(String html, int status) {
            // only the statuses -3 and -1 keep the text
            if (status != -3 && status != -1) {
                // Other statuses change nothing; if onLoaded never comes, the fallback shows the
                // dialog after the timeout.
                return;
            }
            owner.lastHtml = html;
        }

        final Audio525649 owner;
        final AudioItem track;
    }

    static final class FileInfoCallback implements TrackInfoCallback {

        FileInfoCallback(Audio525649 audio, AudioItem item) {
            owner = audio;
            track = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed before the track info dialog is shown.
            owner.removeDialog(DIALOG_PROGRESS);
            cancelTrackInfoFallback(owner);
            owner.trackInfoTitle = track.title;
            // A null trackInfo means the file had no tags, so the tag fields are emptied.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Cleared so stream stats from an earlier request don't show for a file.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            buildTrackInfoText(owner);
            owner.showingTrackInfo = true;
            removeTrackInfoDialog(owner);
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        final Audio525649 owner;
        final AudioItem track;
    }

    /**
     * Posted with the timeout; if an answer arrives after it has run, that answer still removes
     * this dialog and shows its own.
     */
    static final class TrackInfoFallback implements Runnable {

        TrackInfoFallback(Audio525649 audio, AudioItem item) {
            owner = audio;
            track = item;
        }

        @Override
        public final void run() {
            // The progress dialog is removed here because no answer has removed it yet.
            owner.removeDialog(DIALOG_PROGRESS);
            cancelTrackInfoFallback(owner);
            removeTrackInfoDialog(owner);
            owner.trackInfoTitle = track.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            buildTrackInfoText(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        final Audio525649 owner;
        final AudioItem track;
    }

    /**
     * Does not cancel the fallback itself; the worker posts cancelTrackInfoFallback just before
     * it.
     */
    static final class TrackInfoError implements Runnable {

        TrackInfoError(Audio525649 audio) {
            owner = audio;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_PROGRESS);
            // The progress dialog is removed first.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio525649 owner;
    }
}
