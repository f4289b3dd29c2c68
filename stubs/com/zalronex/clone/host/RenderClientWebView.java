/*
 * The executor is ignored and the client is only stored, never called, unlike a device's WebView.
 */
package com.zalronex.clone.host;

import android.webkit.WebView;
import android.webkit.WebViewRenderProcessClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Executor;

/** Robolectric's WebView, which also keeps its render-process client, as a device's does. */
@Implements(WebView.class)
public class RenderClientWebView extends ShadowWebView {
    private WebViewRenderProcessClient client;

    @Implementation protected void setWebViewRenderProcessClient(Executor executor, WebViewRenderProcessClient client) { this.client = client; }

    @Implementation protected WebViewRenderProcessClient getWebViewRenderProcessClient() { return client; }
}
