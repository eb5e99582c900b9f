/*
 * Opens the Audio525649 screen under Robolectric, with the cache service bindable on an
 * AndroidHost. A local server returns a status page at /7.html and a short audio body everywhere
 * else. Most tests first save a playlist file through Audio525649_PlaylistManager, then click,
 * long-press or use the menu on the track list and check the dialogs, toasts, row labels and
 * started activities. The loaded playlist is static, so setUp and savePlaylist clear it to make
 * each open read the saved file.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    private final AndroidHost host = new AndroidHost();
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server thread reads it while the test thread replaces it. The stream
     * test shows the mapping: 12 listeners, peak 30, max 100, 128 kbps, and the text after the
     * sixth comma, Jalak, live, as now playing.
     */
    private volatile String statusPage = "<html><body>12,1,30,100,8,128,Jalak, live</body></html>";
    private AudioCacheService cache;
    /**
     * Every opened screen, destroyed in tearDown before the host.
     */
    private final List<ActivityController<Audio525649>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears the static playlist left by an earlier test.
        Audio525649_PlaylistManager.setLoadedPlaylist(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html serves the status page as HTML; every other path gets the audio body.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (status ? statusPage : "ID3 audio").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // The bound cache service is kept to look up downloaded file paths.
        cache = host.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test.
        for (ActivityController<Audio525649> screen : screens) {
            screen.destroy();
        }
        host.destroy();
        server.stop(0);
    }

    private Audio525649 open() {
        // setup runs the activity through resume, then the host runs the services the screen
        // started.
        ActivityController<Audio525649> screen = Robolectric.buildActivity(Audio525649.class).setup();
        screens.add(screen);
        host.runServices();
        return screen.get();
    }

    /** Saves a playlist of the given tracks as the screen's playlist file, through the manager. */
    private void savePlaylist(String[] files, String[] types) {
        Audio525649_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander(Audio525649.PLAYLIST_ID, "test")
                .addTracks(files, new String[] {"One", "Two"}, new String[] {"First", "Second"}, types).build());
        // Saving under the screen's own playlist file name makes open load these tracks instead of
        // expanding the built-in list.
        host.deliver(new Intent(Audio525649_PlaylistManager.ACTION_SAVE, null, RuntimeEnvironment.getApplication(),
                Audio525649_PlaylistManager.class).putExtra(Audio525649_PlaylistManager.EXTRA_FILENAME, Audio525649.PLAYLIST_FILENAME));
        host.runServices();
        // Cleared so the screen reads the file rather than reuse the playlist in memory.
        Audio525649_PlaylistManager.setLoadedPlaylist(null);
    }

    private static ListView list(Audio525649 activity) {
        ListView list = (ListView) activity.findViewById(R.id.track_list);
        // Measure and layout make the ListView create the child rows that getChildAt returns.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String row(ListView list, int position, int id) {
        View view = list.getChildAt(position).findViewById(id);
        // A hidden field reads as an empty string.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private static String trackInfoText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() {
        Audio525649 activity = open();
        // The first start has no saved file, so it builds three tracks from resources and writes
        // the file.
        assertEquals(3, list(activity).getCount());
        assertEquals("Jalak Kebo Gacor 1", row(list(activity), 0, R.id.track_title));
        assertTrue(activity.getFileStreamPath(Audio525649.PLAYLIST_FILENAME).exists());

        // With memory cleared, the second open must read the saved file, which leaves the status
        // FRESH.
        Audio525649_PlaylistManager.setLoadedPlaylist(null);
        Audio525649 next = open();
        assertEquals(PlaylistStatus.FRESH, Audio525649_PlaylistManager.readStatus(next));
        assertEquals("Morning song", row(list(next), 0, R.id.track_description));
    }

    @Test
    public void fileTrackInfoComesFromItsTagsOrFailsWithAToast() {
        savePlaylist(new String[] {base + "/one.mp3", base + "/two.mp3"}, new String[] {"file", "file"});
        // Robolectric matches metadata by data source, so the URL and the empty header map must
        // match the screen's request.
        DataSource one = DataSource.toDataSource(base + "/one.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gacor");
        ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/two.mp3", new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        Audio525649 activity = open();

        list(activity).performItemClick(null, 0, 0);
        host.runUntil(() -> activity.showingTrackInfo);
        // Artist, album and year come from the tags, followed by the track's description.
        assertEquals("Artist: Kicau\nAlbum: Gacor\nYear: 2019\nFirst", trackInfoText());

        list(activity).performItemClick(null, 1, 1);
        // The exception registered for the second track turns into a toast instead of a dialog.
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamInfoShowsItsStatsOrKeepsAnotherPageAndFallsBackAfterTheTimeout() {
        savePlaylist(new String[] {base + "/stream", base + "/stream"}, new String[] {"stream", "stream"});
        Audio525649 activity = open();

        list(activity).performItemClick(null, 0, 0);
        host.runUntil(() -> activity.showingTrackInfo);
        assertEquals("Listeners: 12 (peak 30, max 100)\nBitrate: 128 kbps\nNow playing: Jalak, live\nFirst", trackInfoText());
        ShadowDialog.getLatestDialog().dismiss();

        // The screen keeps a page it cannot read in lastHtml without showing info until the
        // timeout passes.
        statusPage = "<html><body>Server is busy</body></html>";
        list(activity).performItemClick(null, 1, 1);
        host.runUntil(() -> statusPage.equals(activity.lastHtml));
        assertTrue(!activity.showingTrackInfo);
        // Advancing the main looper by the timeout makes the screen fall back to the description
        // alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio525649.TRACK_INFO_TIMEOUT_MILLIS));
        assertTrue(activity.showingTrackInfo);
        assertEquals("Second", trackInfoText());
    }

    @Test
    public void longPressDownloadsAndDeletesATrack() {
        savePlaylist(new String[] {base + "/one.mp3", base + "/two.mp3"}, new String[] {"file", "file"});
        Audio525649 activity = open();

        chooseFromLongPress(activity, 0, "Download");
        // The download finishes asynchronously, so the host runs until the row's downloaded label
        // is shown.
        host.runUntil(() -> !row(list(activity), 0, R.id.track_downloaded).isEmpty());
        assertEquals("Downloaded", row(list(activity), 0, R.id.track_downloaded));
        assertTrue(new File(cache.getFilePath(base + "/one.mp3")).exists());

        chooseFromLongPress(activity, 0, "Delete download");
        host.runUntil(() -> row(list(activity), 0, R.id.track_downloaded).isEmpty());
    }

    private static void chooseFromLongPress(Audio525649 activity, int position, String title) {
        // A long press opens an AlertDialog whose items are matched by their text.
        list(activity).getChildAt(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no menu item has the title.
        throw new AssertionError("no " + title + " in the menu");
    }

    @Test
    public void aboutInTheOptionsMenuOpensTheAboutScreen() {
        Audio525649 activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // Clicking About records an intent for the about screen, which the shadow returns.
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
