package com.melvaro.burung.jalak.kebo.gacor;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page (/7.html) of a track's stream server off the main thread and answers its
 * callback on the main thread.
 */
final class TrackMetadataTask implements Runnable {

    /**
     * Answers of the task: onLoaded with the page's stats, or onStatus with the page and -1 when it
     * is not in the status form, the error page and -3 on an HTTP error, "" and -2 on a failed
     * request.
     */
    interface MediaCallback {

        void onLoaded(ListenerStats info);

        void onStatus(String html, int status);
    }

    /**
     * The six numbers are capped at 9 digits, so Integer.parseInt below cannot overflow. The lazy
     * title group stops at the first </body>.
     */
    private static final Pattern STATUS = Pattern.compile(
            "<body>(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final String streamUrl;
    private final MediaCallback callback;
    /**
     * Bound to the main looper, so every callback runs on the main thread whatever thread runs the
     * task.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    TrackMetadataTask(String streamUrl, MediaCallback callback) {
        this.streamUrl = streamUrl;
        this.callback = callback;
    }

    /**
     * Starts reading the status page on a new thread.
     */
    void start() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        String page;
        int code;
        try {
            URL stream = new URL(streamUrl);
            // Keeps the stream's scheme, host and port but replaces the path with /7.html. A port
            // of -1, when the URL has none, keeps the scheme's default.
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast sends the stream instead of the page to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                code = connection.getResponseCode();
                // The body of an error response comes on the error stream, which may be null.
                page = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, a malformed URL included, answers with the empty page and -2.
            handler.post(() -> callback.onStatus("", -2));
            return;
        }
        if (code >= 400) {
            handler.post(() -> callback.onStatus(page, -3));
            return;
        }
        // Parsed off the main thread; only the result is posted.
        ListenerStats stats = parse(page);
        handler.post(() -> {
            if (stats != null) {
                callback.onLoaded(stats);
            } else {
                callback.onStatus(page, -1);
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Parses the page's body "current,status,peak,max,unique,bitrate,title", or returns null when
     * the page is not in that form; the title may itself contain commas.
     */
    private static ListenerStats parse(String page) {
        Matcher m = STATUS.matcher(page);
        if (!m.find()) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        stats.currentListeners = Integer.parseInt(m.group(1));
        stats.streamStatus = Integer.parseInt(m.group(2));
        stats.peakListeners = Integer.parseInt(m.group(3));
        stats.maxListeners = Integer.parseInt(m.group(4));
        stats.uniqueListeners = Integer.parseInt(m.group(5));
        stats.bitrate = Integer.parseInt(m.group(6));
        stats.songTitle = m.group(7);
        return stats;
    }
}
