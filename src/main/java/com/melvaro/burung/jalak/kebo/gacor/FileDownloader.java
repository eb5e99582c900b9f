/*
 * Downloads the URL named in a request's extras into a local file and reports each stage as a
 * local broadcast. The base IntentService runs onHandleIntent on a worker thread. There the status
 * code and content type are checked, the body is copied in 8 KB chunks, and the cancelled flag
 * that onDestroy sets is polled before each read. answer builds every broadcast and send posts it.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S). It answers DOWNLOADING at the start, PROGRESS as
 * bytes arrive, then DOWNLOADED, CANCELLED or ERROR; every answer carries the request's extras.
 * A failed or cancelled download leaves no partial file.
 */
public class FileDownloader extends CancellableIntentService {

    /**
     * Throttles PROGRESS broadcasts: at 1 MB/s with 8 KB reads, about 120 reads a second yield
     * only 4 broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        // A foreground id of 0 means the service never calls startForeground and shows no
        // notification.
        super("FileDownloader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TO_PATH"));
        // Sent before connecting, so a receiver sees DOWNLOADING even when the request then fails
        // and ERROR follows.
        send(answer(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI")).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Every status other than 200, a 206 partial answer included, goes to the ERROR path
            // with the code in its message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.melvaro.burung.jalak.kebo.gacor.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased and without parameters: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so the list's entries must be lower-case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server gives no length; the completeness check below is then
            // skipped and PROGRESS carries TOTAL_BYTES -1.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Because the flag is checked before each read, a cancel takes effect only after
                // the current read returns, which can take up to the 30 s read timeout.
                for (int count; !cancelled && (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = answer(intent, "PROGRESS");
                        progress.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            if (cancelled) {
                file.delete();
                send(answer(intent, "CANCELLED"));
            } else if (total >= 0 && done != total) {
                // A connection closed early ends the stream without an error.
                throw new IOException("Download ended after " + done + " of " + total + " bytes");
            } else {
                send(answer(intent, "DOWNLOADED"));
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            Intent error = answer(intent, "ERROR");
            // getMessage can be null, so receivers may get no ERROR_MESSAGE text.
            error.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The broadcast of that name, carrying the request's extras.
     */
    private static Intent answer(Intent request, String what) {
        // Receivers tell outcomes apart by the action suffix, e.g.
        // "...FileDownloader.broadcast.DOWNLOADED".
        Intent answer = new Intent("com.melvaro.burung.jalak.kebo.gacor.FileDownloader.broadcast." + what);
        answer.addCategory("android.intent.category.DEFAULT");
        // Copying every request extra, TO_PATH among them, lets a receiver match each answer to
        // its request.
        answer.putExtras(request);
        return answer;
    }

    private void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
