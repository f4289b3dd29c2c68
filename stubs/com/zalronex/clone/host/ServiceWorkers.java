/*
 * Settings come back null and the client is dropped, unlike the platform's controller.
 */
package com.zalronex.clone.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the WebView's service worker controller, which Robolectric lacks; Capacitor sets its client at start. */
@Implements(ServiceWorkerController.class)
public class ServiceWorkers {
    private static final ServiceWorkerController controller = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
    };

    @Implementation protected static ServiceWorkerController getInstance() { return controller; }
}
