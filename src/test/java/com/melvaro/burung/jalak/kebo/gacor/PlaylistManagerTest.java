/*
 * Runs Audio525649_PlaylistManager intents on an AndroidHost and records each local broadcast as
 * ACTION STATUS PLAYLIST_ID. run joins these with the status read afterwards. The tests cover
 * saving and loading a playlist file, including missing, unnamed, stale and unreadable files, and
 * expanding tracks from resource arrays with an optional save. They also cover cancelling a load
 * or an expand, and reading the status during a save. Named pipes made with mkfifo block a load or
 * a save, so the test can see LOADING or SAVING before it feeds or drains the pipe.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import static com.melvaro.burung.jalak.kebo.gacor.Audio525649_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaro.burung.jalak.kebo.gacor.Playlist.PlaylistCache;
import com.melvaro.burung.jalak.kebo.gacor.Playlist.PlaylistExpander;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<String> sent = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The shared prefix is cut off, so the manager's playlist-saved broadcast with no
                // extras records as PLAYLIST_SAVED null null.
                sent.add(intent.getAction().substring(BROADCAST_PREFIX.length()) + " "
                        + intent.getStringExtra(EXTRA_STATUS) + " " + intent.getStringExtra(EXTRA_PLAYLIST_ID));
            }
        }, filter);
        // The loaded playlist is static, so each test starts with none.
        setLoadedPlaylist(null);
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, app, Audio525649_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    /** Runs the intent and returns its broadcasts and the status it leaves. */
    private String run(Intent intent) {
        sent.clear();
        host.deliver(intent);
        host.runServices();
        // For example, a good save returns [PLAYLIST_SAVED null null] SAVED.
        return sent + " " + readStatus(app);
    }

    private static Playlist playlist() {
        PlaylistExpander expander = new PlaylistExpander("p1", "Birds");
        expander.description = "Songs";
        String[] one = {"u"};
        return expander.addTracks(new String[] {"http://localhost/a.mp3"}, new String[] {"A"}, one, new String[] {"file"}).build();
    }

    private File fifo(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // mkfifo must exit with 0, so the host system needs that command.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    @Test
    public void savesAndLoads() throws Exception {
        setLoadedPlaylist(playlist());
        // Without a file name the save fails with ERROR_SAVING and writes no file.
        assertEquals("[ERROR ERROR_SAVING null] ERROR_SAVING", run(intent(ACTION_SAVE, null)));
        assertEquals(0, app.fileList().length);
        assertEquals("[PLAYLIST_SAVED null null] SAVED", run(intent(ACTION_SAVE, "list")));

        setLoadedPlaylist(null);
        assertEquals("[PLAYLIST_LOADED null p1] FRESH", run(createLoadIntent(app, "list")));
        Playlist loaded = getLoadedPlaylist();
        AudioItem track = loaded.tracks.get(0);
        // The loaded copy keeps id, name, description and each track's fields, while listType
        // comes back null.
        assertEquals("p1 Birds null Songs 1 http://localhost/a.mp3 A u file", loaded.id + " " + loaded.name + " "
                + loaded.listType + " " + loaded.description + " " + loaded.tracks.size() + " "
                + track.file + " " + track.title + " " + track.description + " " + track.trackType);

        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND null] NOT_FOUND", run(createLoadIntent(app, "none")));
        // An empty file name counts as a loading error rather than NOT_FOUND.
        assertEquals("[ERROR ERROR_LOADING null] ERROR_LOADING", run(createLoadIntent(app, "")));
        Thread.sleep(5); // the cache is now older than 1 ms
        // With a maximum age of 1 ms, the saved file is rejected as STALE.
        assertEquals("[PLAYLIST_NOT_LOADED STALE null] STALE",
                run(createLoadIntent(app, "list").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L)));
        // Three bytes cannot be read as a cache, so this load fails with ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("cut", 0)) {
            out.write(new byte[] {0, 1, 2});
        }
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING null] ERROR_LOADING", run(createLoadIntent(app, "cut")));
    }

    private Intent expandIntent() {
        return intent(ACTION_EXPAND, "list")
                .putExtra(EXTRA_FILES_RES_ID, R.array.audio_525649_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.audio_525649_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.audio_525649_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.audio_525649_track_types);
    }

    @Test
    public void expandsAndSaves() {
        Intent expand = expandIntent();
        // With no playlist loaded, expanding fails.
        assertEquals("[ERROR ERROR_EXPANDING null] ERROR_EXPANDING", run(expand));

        // An empty playlist that receives the expanded tracks.
        setLoadedPlaylist(new PlaylistExpander("p1", "Birds").build());
        assertEquals("[PLAYLIST_EXPANDED null p1, PLAYLIST_SAVED null null] SAVED",
                run(expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)));
        List<AudioItem> tracks = getLoadedPlaylist().tracks;
        AudioItem track = tracks.get(2);
        // The third resource track is the live stream.
        assertEquals("3 http://example.com:8000/stream Jalak Kebo Live Live stream stream", tracks.size() + " "
                + track.file + " " + track.title + " " + track.description + " " + track.trackType);
    }

    @Test
    public void cancelEndsALoadOrAnExpand() throws Exception {
        File file = fifo("held");
        host.deliver(createLoadIntent(app, "held"));
        // Opening the pipe blocks the load until a writer appears, holding the status at LOADING.
        host.runUntil(() -> readStatus(app) == PlaylistStatus.LOADING);
        assertTrue(isLoadingOrExpanding(app));
        assertFalse(isExpanding(app) || isSavingOrExpanding(app));
        host.deliver(intent(ACTION_CANCEL, null));
        // The load waits on the pipe until the test writes a good cache into it, in one write.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            new PlaylistCache(playlist()).write(out);
        }
        // The load finishes with a good cache but sees the cancel, so it reports CANCELLED_LOADING
        // and keeps no playlist.
        host.runServices();
        // sent is read directly here, so no status is appended.
        assertEquals("[ERROR CANCELLED_LOADING null]", sent.toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        assertNull(getLoadedPlaylist());

        // An expand that the service takes up after a cancel ends cancelled.
        setLoadedPlaylist(playlist());
        // A cancel delivered before the expand starts still ends it as cancelled.
        host.deliver(intent(ACTION_CANCEL, null));
        assertEquals("[ERROR CANCELLED_EXPANDING p1] CANCELLED_EXPANDING", run(expandIntent()));
    }

    @Test
    public void statusIsReadWhileSaving() throws Exception {
        File file = fifo("slow");
        setLoadedPlaylist(playlist());
        host.deliver(intent(ACTION_SAVE, "slow"));
        // Writing into the pipe blocks the save until the test reads, holding the status at
        // SAVING.
        host.runUntil(() -> readStatus(app) == PlaylistStatus.SAVING);
        assertTrue(isSavingOrExpanding(app));
        assertFalse(isLoadingOrExpanding(app) || isExpanding(app));
        try (FileInputStream in = new FileInputStream(file)) {
            // Draining the pipe lets the save finish, and then the status becomes SAVED.
            assertTrue(new BufferedInputStream(in).readAllBytes().length > 0);
        }
        host.runServices();
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }
}
