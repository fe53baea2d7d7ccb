/*
 * Replaces ServiceWorkerController.getInstance so the bridge can start without a WebView provider.
 * Each call returns a new anonymous controller that reports no settings and does nothing with the
 * client it is given.
 */
package com.obrolio.aicoach;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side stand-in: Robolectric has no WebView provider, so ServiceWorkerController.getInstance()
 * throws. Capacitor's bridge only hands it a client, which this controller keeps and never calls.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerShadow {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // Callers asking for service worker settings get null.
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
