/*
 * Drives AudioCacheService through an AndroidHost and a loopback HTTP server that answers every
 * path with the same short body. Paths under /html are labelled as an HTML page and all others as
 * audio. Commands reach the service as intents built by command. A local broadcast receiver
 * records each cache broadcast's last action segment with its status, while progress broadcasts
 * only capture the download notification's text. The tests cover the cache folder, repeated and
 * rejected downloads, deletion, saving and reloading a named cache map, a map switch during a
 * download, and merging two maps.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by the service's action, extra and broadcast names.
     */
    private static final String X = "com.melvaro.burung.jalak.kebo.gacor.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Every service bound in a test, so tearDown can destroy each one.
     */
    private final List<AudioCacheService> services = new ArrayList<>();
    /**
     * Broadcasts in arrival order, as ACTION or ACTION:STATUS.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Notification text seen at the latest progress broadcast.
     */
    private String notified;
    private HttpServer server;
    private String base;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(X + "extra.STATUS");
            // Progress broadcasts never enter sent, so the expected lists below hold only cache
            // broadcasts.
            if (action.endsWith("PROGRESS")) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                notified = shadowOf(manager).getNotification(R.id.audio_download_notification)
                        .extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            } else {
                // For example, ...AudioCache.broadcast.STATUS_CHANGE with status QUEUED becomes
                // STATUS_CHANGE:QUEUED, and DOWNLOADED without a status stays DOWNLOADED.
                sent.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, read back below to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "ID3 audio".getBytes();
            // Only the /html paths get an HTML content type, which the download test expects to
            // end in ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test.
        for (AudioCacheService service : services) {
            service.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Binds as a client does; the test's receiver listens after the service's. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind(AndroidHost host) {
        host.bindable(AudioCacheService.class);
        // A one-element array lets the anonymous connection hand the service back to this method.
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((LocalBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Binding completes asynchronously, so the host runs until onServiceConnected has filled
        // the slot.
        host.runUntil(() -> bound[0] != null);
        // The receiver is registered only on the first bind, so binding a second service does not
        // record each broadcast twice.
        if (services.isEmpty()) {
            IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
            for (String name : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE".split(" ")) {
                filter.addAction(X + "AudioCache.broadcast." + name);
            }
            // An intent that carries a category matches only a filter listing it, so this admits
            // broadcasts tagged with the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
        services.add(bound[0]);
        return bound[0];
    }

    /**
     * The URL travels in the FROM_URI extra; a null URL suits commands that act on the whole
     * cache.
     */
    private Intent command(String action, String url) {
        return new Intent(app, AudioCacheService.class).setAction(X + "AudioCache.action." + action)
                .putExtra(X + "extra.FROM_URI", url);
    }

    @Test
    public void downloadsIntoTheCacheFolderOnce() throws IOException {
        AudioCacheService service = bind(host);
        // The query string must not stop the cached file from keeping the .mp3 extension.
        String url = base + "birds/song.mp3?id=1";
        host.deliver(command("DOWNLOAD", url));
        host.runServices();
        File file = new File(service.getFilePath(url));
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        assertEquals("ID3 audio", new String(Files.readAllBytes(file.toPath())));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        // The queue and download steps each report a status change before their own broadcast.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), sent);
        // The notification text is the cached file's name.
        assertEquals(file.getName(), notified);
        assertTrue(shadowOf(service).isForegroundStopped());

        sent.clear();
        // A second request for the same URL downloads nothing and reports READY, then
        // ALREADY_IN_CACHE.
        service.downloadFile(url);
        host.runServices();
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), sent);

        // An HTML reply ends in ERROR, writes no file, and gets a path different from the audio
        // file's.
        String page = base + "html/song.mp3";
        sent.clear();
        host.deliver(command("DOWNLOAD", page));
        host.runServices();
        assertTrue(sent.contains("ERROR"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(file.getPath().equals(service.getFilePath(page)));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesOnlyCachedFiles() {
        AudioCacheService service = bind(host);
        String url = base + "delete.ogg";
        host.deliver(command("DOWNLOAD", url));
        host.runServices();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        sent.clear();
        host.deliver(command("DELETE", url));
        // Deletion is awaited through its broadcast rather than through runServices alone.
        host.runUntil(() -> sent.contains("DELETED"));
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "DELETED"), sent);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // The entry stays after deletion, back in READY status.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);

        sent.clear();
        // Deleting an unknown URL broadcasts nothing and creates no entry.
        host.deliver(command("DELETE", base + "unknown.ogg"));
        host.runServices();
        assertTrue(sent.isEmpty());
        assertFalse(service.hasEntry(base + "unknown.ogg"));
    }

    @Test
    public void savesAndLoadsTheSelectedFile() {
        AudioCacheService service = bind(host);
        // With a cache file selected, a finished download also saves the map, which is why SAVED
        // follows it.
        service.selectFile("saved-cache", false);
        String url = base + "saved.mp3";
        service.downloadFile(url);
        host.runServices();
        assertTrue(sent.contains("SAVED"));
        String path = service.getFilePath(url);
        sent.clear();
        host.deliver(command("SAVE_CACHE", null));
        host.runServices();
        assertEquals(Arrays.asList("SAVED"), sent);

        // A new process: the service is gone and the registry is empty.
        service.onDestroy();
        // Clearing the registered map for the name makes the next service read the saved file from
        // disk.
        AudioCacheService.registerCacheMap("saved-cache", null);
        AndroidHost host2 = new AndroidHost();
        AudioCacheService service2 = bind(host2);
        sent.clear();
        service2.selectFile("saved-cache", false);
        host2.runServices();
        assertEquals(Arrays.asList("LOADED"), sent);
        assertTrue(service2.isCached(url));
        assertEquals(path, service2.getFilePath(url));

        sent.clear();
        // A name that was never saved ends in a single ERROR.
        host2.deliver(command("LOAD_CACHE", null).putExtra(X + "extra.FILENAME", "missing-cache"));
        host2.runServices();
        assertEquals(Arrays.asList("ERROR"), sent);
    }

    @Test
    public void recordsADownloadInTheFileItWasAskedFor() throws IOException {
        AudioCacheService service = bind(host);
        service.selectFile("first-cache", false);
        host.runServices();
        String url = base + "first.mp3";
        service.downloadFile(url);
        // Switching files while the download is queued must still record it in first-cache, not in
        // the newly selected map.
        service.selectFile("second-cache", false);
        host.runServices();
        // Reads the first map back from storage to see what the service saved.
        AudioCacheMap first = AudioCacheMap.load(app, "first-cache");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).status);
        assertTrue(new File(first.getFilePath(url)).exists());
        assertFalse(service.hasEntry(url));
        assertTrue(sent.contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeKeepsTheCachedEntryAndDeletesTheOtherFile() throws IOException {
        // Four empty files so that each deletion can be seen.
        File[] files = new File[4];
        for (int i = 0; i < 4; i++) {
            files[i] = new File(app.getFilesDir(), i + ".mp3");
            assertTrue(files[i].createNewFile());
        }
        List<String> deleted = new ArrayList<>();
        // Each deletion callback is recorded as key, path and result joined into one string.
        AudioCacheMap loaded = new AudioCacheMap((key, path, result) -> deleted.add(key + path + result));
        AudioCacheMap interim = new AudioCacheMap(null);
        // The cached entry wins on either side.
        loaded.setFilePath("a", files[0].getPath());
        interim.setFilePath("a", files[1].getPath());
        interim.setCached("a", true);
        loaded.setFilePath("b", files[2].getPath());
        loaded.setCached("b", true);
        interim.setFilePath("b", files[3].getPath());
        // An entry present only in the interim map, with an empty path, must be carried over.
        interim.setFilePath("c", "");
        loaded.mergeFrom(interim);
        // Deletion of the losing files runs asynchronously, so the host runs until both callbacks
        // arrive.
        host.runUntil(() -> deleted.size() == 2);
        // For a, the interim side's cached files[1] wins and files[0] is deleted; for b, the
        // loaded side's cached files[2] stays and files[3] is deleted.
        assertTrue(deleted.containsAll(Arrays.asList("a" + files[0] + true, "b" + files[3] + true)));
        assertFalse(files[0].exists() || files[3].exists());
        assertEquals(files[1].getPath(), loaded.getFilePath("a"));
        assertEquals(files[2].getPath(), loaded.getFilePath("b"));
        assertTrue(loaded.isCached("a") && loaded.isCached("b") && loaded.hasEntry("c"));
    }
}
