/*
 * Everything runs in the test process: enqueue blocks on the fetch and only posts the completion
 * broadcast, so receivers see it after the main looper idles.
 */
package com.zalronex.clone.host;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager.ShadowQuery;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static android.app.DownloadManager.*;

/**
 * Stand-in for the system's download service, which Robolectric lacks: enqueue() fetches the URI with the
 * request's headers into its destination, then broadcasts ACTION_DOWNLOAD_COMPLETE; query() answers by id how
 * each download ended and its file's URI (no file name, as for apps that target Android 7 or later).
 */
@Implements(DownloadManager.class)
public class DownloadService {
    private static final Map<Long, Object[]> downloads = new HashMap<>();
    /**
     * newHttpClient() follows no redirects, so a 3xx answer fails here, while the system's
     * download service follows redirects.
     */
    private static final HttpClient http = HttpClient.newHttpClient();
    private static long lastId;

    @Implementation protected long enqueue(DownloadManager.Request request) {
        ShadowRequest r = Shadow.extract(request);
        File file = new File(r.getDestination().getPath());
        HttpRequest.Builder fetch = HttpRequest.newBuilder(URI.create(r.getUri().toString()));
        for (Pair<String, String> header : r.getRequestHeaders()) fetch.header(header.first, header.second);
        int status = STATUS_SUCCESSFUL, reason = 0;
        try {
            HttpResponse<byte[]> response = http.send(fetch.build(), HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() / 100 != 2) {
                status = STATUS_FAILED;
                reason = response.statusCode();
            } else {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), response.body());
            }
        } catch (Exception e) {
            status = STATUS_FAILED;
            reason = ERROR_HTTP_DATA_ERROR;
        }
        long id = ++lastId;
        downloads.put(id, new Object[]{id, status, reason, Uri.fromFile(file).toString(), r.getMimeType()});
        Intent done = new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id);
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(done));
        return id;
    }

    @Implementation protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_ID, COLUMN_STATUS, COLUMN_REASON, COLUMN_LOCAL_URI, COLUMN_MEDIA_TYPE});
        for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
            if (downloads.containsKey(id)) cursor.addRow(downloads.get(id));
        }
        return cursor;
    }
}
