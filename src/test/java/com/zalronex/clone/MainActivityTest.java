/*
 * Runs MainActivity under Robolectric against a loopback HTTP server and checks the user agent,
 * WebView settings and each download path. Before each test, a new server starts on a free port
 * and the activity is fully set up. The server records each request's headers by path and answers
 * 404 under /missing, otherwise 200. Downloads start by calling the WebView's download listener
 * directly. Results are read from the Downloads folder, started intents, toasts and registered
 * receivers.
 */
package com.zalronex.clone;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Keyed by request path, so a later request for the same path replaces the earlier headers.
     */
    private final Map<String, Headers> requests = new HashMap<>();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before public void launch() throws Exception {
        // Port 0 lets the system pick a free port, which link() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.put(path, exchange.getRequestHeaders());
            // The body is the path itself, so its length serves as the content length; this holds
            // only while paths are ASCII, as here.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.length());
            exchange.getResponseBody().write(path.getBytes());
            exchange.close();
        });
        server.start();
        // setup() takes the activity through create, start, resume and visible, so the WebView is
        // built and has loaded its first URL before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
    }

    @After public void stop() { server.stop(0); }

    private String link(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /**
     * Calls the listener MainActivity installed, as a WebView would on a download link: the
     * current user agent, no content disposition and zero length.
     */
    private void tap(String url, String mimetype) {
        shadowOf(web).getDownloadListener().onDownloadStart(url, web.getSettings().getUserAgentString(), null, mimetype, 0);
    }

    private File downloaded(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test public void launchOpensTheWebAppAndTagsTheUserAgentOnce() {
        String url = shadowOf(web).getLastLoadedUrl(), tagged = web.getSettings().getUserAgentString();
        System.out.println(url + "\n" + tagged);
        assertEquals("https://localhost", url);
        String plain = new WebView(activity).getSettings().getUserAgentString();
        assertTrue(tagged.startsWith(plain + " "));
        // Putting the tagged agent back and resetting the plain one must both end with the tagged
        // agent after pause and resume, so the tag is reapplied but never doubled.
        for (String ua : new String[]{tagged, plain}) {
            web.getSettings().setUserAgentString(ua);
            controller.pause().resume();
            assertEquals(tagged, web.getSettings().getUserAgentString());
        }
    }

    @Test public void tuneWebTurnsOnStorageAndAutoplayAndKeepsARenderProcessClient() {
        assertNotNull(web.getWebViewRenderProcessClient());
        WebSettings settings = web.getSettings();
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        controller.pause().resume();
        assertTrue(settings.getDomStorageEnabled() && settings.getDatabaseEnabled() && !settings.getMediaPlaybackRequiresUserGesture());
    }

    @Test public void fileDownloadSendsTheBrowsersHeadersAndCookie() {
        // The cookie is set for the exact download URL, so the request carries it only if the app
        // copies it into the download's headers.
        CookieManager.getInstance().setCookie(link("/files/report.pdf"), "session=42");
        tap(link("/files/report.pdf"), "application/pdf");
        assertTrue(downloaded("report.pdf").exists());
        Headers headers = requests.get("/files/report.pdf");
        assertEquals(web.getSettings().getUserAgentString(), headers.getFirst("User-Agent"));
        assertEquals("identity", headers.getFirst("Accept-Encoding"));
        assertEquals("session=42", headers.getFirst("Cookie"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("开始下载，"));
    }

    @Test public void installerOpensInThePackageInstallerOnceDownloaded() {
        // /latest names no file, yet the download must be saved as muhe-clone.apk, so the saved
        // name does not come from the URL.
        tap(link("/latest"), "application/vnd.android.package-archive");
        assertTrue(downloaded("muhe-clone.apk").exists());
        // Idling runs the completion broadcast that DownloadService posted to the main looper;
        // only then is the install intent started.
        shadowOf(getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.zalronex.clone.fileprovider/download/muhe-clone.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void oldAndroidAsksForStorageBeforeDownloading() {
        // SDK_INT is lowered to Android 9 only for the tap, then raised to VANILLA_ICE_CREAM, so
        // the permission request must come from the tap itself.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        tap(link("/song.mp3"), "audio/mpeg");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(downloaded("song.mp3").exists());
        // Granting both permissions under request code 1001 must start the download that was held
        // back.
        activity.onRequestPermissionsResult(1001, storage, new int[]{0, 0});
        assertTrue(downloaded("song.mp3").exists());
    }

    @Test public void linkThatDownloadManagerCannotTakeOpensInTheBrowser() {
        // DownloadManager.Request accepts only http and https URIs, so a data: URL must go to a
        // browser through ACTION_VIEW instead.
        tap("data:text/plain,hello", "text/plain");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("data:text/plain,hello", view.getDataString());
    }

    @Test public void failuresToastWhatToDo() {
        tap(link("/missing/app.apk"), null);
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("错误码 404"));
        // From here an intent that no activity resolves fails to start, so the blob: URL cannot
        // open in a browser and must end in the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("blob:https://localhost/1", null);
        assertEquals("请用系统浏览器打开后下载", ShadowToast.getTextOfLatestToast());
        // With no MIME type given, the download must still be saved and its folder toasted.
        tap(link("/app.apk"), null);
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已下载到 Download/"));
    }

    @Test public void destroyUnregistersTheCompletionReceiver() {
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done).size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done).isEmpty());
    }
}
