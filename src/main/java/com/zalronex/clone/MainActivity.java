/*
 * Extends the bridge activity so its WebView tags its user agent, enables storage and autoplay
 * settings, and hands page downloads to the system DownloadManager. A page download flows from the
 * download listener, sometimes through a storage-permission request whose arguments are parked in
 * the pend fields, into startDownload. startDownload enqueues the request and records the id of a
 * package download in pendingDlId. The completion receiver matches broadcasts against that id,
 * reads the download row, and either launches the installer for a finished package or toasts a
 * failed status. Every failure falls back to the system browser or a toast instead of propagating.
 */
package com.zalronex.clone;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 木禾·音色 · 自带下载功能的 WebView 壳（BridgeActivity）。
 *  1) 内置 DownloadListener → 用 DownloadManager 下载，系统通知，安装包下载完成后用 FileProvider 拉起安装
 *  2) 为 WebView 渲染进程注册客户端（无响应时不做处理）
 *  3) UA 标记 MuheApp
 */
public class MainActivity extends BridgeActivity {

    private static final int REQ_STORAGE = 1001;
    /**
     * Arguments of a download held back while the storage permission request is pending; a
     * non-null pendUrl marks that a download is waiting, and onRequestPermissionsResult clears it
     * before retrying.
     */
    private String pendUrl, pendUa, pendDisp, pendMime;
    /**
     * Id of the latest enqueued package download, or -1 when none; only a completion broadcast
     * carrying this id is acted on, so ordinary downloads and earlier package downloads are
     * ignored.
     */
    private long pendingDlId = -1;
    private BroadcastReceiver dlReceiver;
    /**
     * Single background thread on which the render process client callbacks run, created once per
     * activity instance.
     */
    private final Executor rpExecutor = Executors.newSingleThreadExecutor();

    private void tagUa() {
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            WebSettings s = bridge.getWebView().getSettings();
            String ua = s.getUserAgentString();
            // The indexOf check keeps the tag from being appended again when onResume calls this
            // repeatedly; a UA already ending in " MuheApp" is left unchanged.
            if (ua != null && ua.indexOf("MuheApp") < 0) s.setUserAgentString(ua + " MuheApp");
        } catch (Throwable ignored) {}
    }

    private void tuneWeb() {
        try {
            WebView wv = bridge != null ? bridge.getWebView() : null;
            if (wv == null) return;
            WebSettings s = wv.getSettings();
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            // The render process client API exists only from API 29, so older devices skip the
            // registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                wv.setWebViewRenderProcessClient(rpExecutor, new WebViewRenderProcessClient() {
                    @Override public void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess renderer) { }
                    @Override public void onRenderProcessResponsive(WebView view, WebViewRenderProcess renderer) { }
                });
            }
        } catch (Throwable ignored) {}
    }

    private WebView wv() { return bridge != null ? bridge.getWebView() : null; }

    private void setupDownloader() {
        try {
            final WebView wv = wv();
            if (wv == null) return;
            dlReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context ctxt, Intent intent) {
                    try {
                        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        // Broadcasts without an id fall to the -1 default and are rejected, as is
                        // any completion other than the latest tracked package download.
                        if (id < 0 || id != pendingDlId) return;
                        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        if (dm == null) return;
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(id);
                        Cursor cur = dm.query(q);
                        if (cur == null) return;
                        // Only the first row is read; the finally block closes the cursor whether
                        // the row is missing or a column lookup throws.
                        try { if (cur.moveToFirst()) {
                            int st = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            int reason = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                            String local = cur.getString(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                            String mime = cur.getString(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
                            if (st == DownloadManager.STATUS_SUCCESSFUL && local != null) {
                                // The local URI is a file URI, so its path gives the on-disk
                                // location of the finished download.
                                File f = new File(Uri.parse(local).getPath());
                                // The installer is launched only when the file still exists and
                                // looks like a package, either by its .apk extension or by a media
                                // type containing package-archive.
                                if (f.exists() && (f.getName().toLowerCase().endsWith(".apk") || (mime != null && mime.contains("package-archive")))) {
                                    installApk(f);
                                }
                            } else if (st == DownloadManager.STATUS_FAILED) {
                                // reason carries the DownloadManager failure reason code, which is
                                // shown to the user as-is.
                                toast("下载失败（错误码 " + reason + "），可复制链接用系统浏览器打开");
                            }
                        } } finally { cur.close(); }
                    } catch (Throwable e) { toast("安装包未能打开，请到 Download 文件夹查看"); }
                }
            };
            IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            try {
                // Registration uses an explicit export flag; if that throws, the plain
                // registerReceiver overload is tried, and if both fail, downloads still run
                // without completion handling.
                ContextCompat.registerReceiver(this, dlReceiver, f, ContextCompat.RECEIVER_EXPORTED);
            } catch (Throwable e) {
                try { registerReceiver(dlReceiver, f); } catch (Throwable ignored) { }
            }

            wv.setDownloadListener(new DownloadListener() {
                @Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    try {
                        // Write-storage permission is only requested up to API 28; on newer
                        // releases the download starts directly without checking it.
                        boolean needStore = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
                        boolean granted = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                        if (needStore && !granted) {
                            pendUrl = url; pendUa = userAgent; pendDisp = contentDisposition; pendMime = mimetype;
                            try {
                                // If the request call itself throws, the download starts anyway
                                // without waiting for the permission.
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_STORAGE);
                            } catch (Throwable e) { startDownload(url, userAgent, contentDisposition, mimetype); }
                            return;
                        }
                        startDownload(url, userAgent, contentDisposition, mimetype);
                    } catch (Throwable e) { openInSystemBrowser(url); }
                }
            });
        } catch (Throwable ignored) {}
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The parked download is retried once the dialog returns, without inspecting grantResults;
        // clearing pendUrl first keeps a repeated result from starting it twice.
        if (requestCode == REQ_STORAGE && pendUrl != null) {
            String url = pendUrl, ua = pendUa, disp = pendDisp, mime = pendMime;
            pendUrl = null;
            startDownload(url, ua, disp, mime);
        }
    }

    private void startDownload(String url, String userAgent, String disposition, String mimetype) {
        try {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) { openInSystemBrowser(url); return; }
            // guessFileName derives a name from the URL, content disposition and MIME type; a
            // blank result falls back to muhe_download.
            String guess = URLUtil.guessFileName(url, disposition, mimetype);
            if (guess == null || guess.trim().isEmpty()) guess = "muhe_download";
            // A download counts as a package if the URL contains muhe.apk, the guessed name ends
            // in .apk, or the MIME type mentions package-archive. For example, a URL ending in
            // muhe.apk served as application/octet-stream is still saved under the fixed name
            // muhe-clone.apk.
            boolean isApk = url.toLowerCase().contains("muhe.apk") || guess.toLowerCase().endsWith(".apk") || (mimetype != null && mimetype.contains("package-archive"));
            String fileName = isApk ? "muhe-clone.apk" : guess;

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setTitle(isApk ? "木禾音色 安装包" : fileName);
            req.setDescription("正在下载…");
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            req.setAllowedOverRoaming(true);
            try { req.setMimeType(isApk ? "application/vnd.android.package-archive" : (mimetype == null || mimetype.isEmpty() ? "*/*" : mimetype)); } catch (Throwable ignored) {}
            if (userAgent != null) { try { req.addRequestHeader("User-Agent", userAgent); } catch (Throwable ignored) {} }
            // 请求不压缩的原始内容
            try { req.addRequestHeader("Accept-Encoding", "identity"); } catch (Throwable ignored) {}
            try {
                // Forwards the WebView's cookies for this URL, so the DownloadManager fetch
                // carries the same cookies as the page.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && !cookie.isEmpty()) req.addRequestHeader("Cookie", cookie);
            } catch (Throwable ignored) {}
            try {
                // If the public Downloads directory cannot be used, the request is abandoned and
                // the URL is opened in the system browser instead.
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            } catch (Throwable e) { openInSystemBrowser(url); return; }

            long id = dm.enqueue(req);
            // Only package downloads are tracked, and each one overwrites any earlier id, so the
            // receiver installs just the latest.
            if (isApk) pendingDlId = id;
            toast(isApk ? "开始下载安装包，完成后点通知即可安装" : "开始下载，完成后可在通知栏/下载内容查看");
        } catch (Throwable e) { openInSystemBrowser(url); }
    }

    private void installApk(File f) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            // From API 24, a file URI cannot be passed to another app, so a FileProvider content
            // URI with the authority packageName.fileprovider is used and read access is granted
            // to the installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else { uri = Uri.fromFile(f); }
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Throwable e) { toast("已下载到 Download/muhe-clone.apk，请手动点开安装"); }
    }

    private void openInSystemBrowser(String url) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Throwable e) { toast("请用系统浏览器打开后下载"); }
    }

    private void toast(final String s) {
        // Posts to the UI thread so callers on any thread can show a message; the long duration
        // gives time to read the instructional text.
        try { runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, s, Toast.LENGTH_LONG).show(); } }); } catch (Throwable ignored) {}
    }

    /**
     * The helpers need the bridge's WebView after super.onCreate, and each returns quietly when
     * the WebView is not available.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tagUa();
        tuneWeb();
        setupDownloader();
    }

    /**
     * Reapplies the UA tag and settings on every resume; tagUa's check keeps the tag single, while
     * tuneWeb registers a fresh render process client each time.
     */
    @Override public void onResume() { super.onResume(); tagUa(); tuneWeb(); }
    /**
     * Unregisters the completion receiver created in setupDownloader; the catch also covers the
     * case where both registration attempts failed.
     */
    @Override public void onDestroy() { super.onDestroy(); try { if (dlReceiver != null) unregisterReceiver(dlReceiver); } catch (Throwable ignored) {} }
}
