/*
 * Robolectric shadow whose getInstance returns a new controller on every call; its settings getter
 * gives null and its client setter ignores the client it is given, so callers of the settings must
 * cope with null.
 */
package com.lorravel.counter;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The WebView host's part that Robolectric lacks: a service worker controller that does nothing. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
      @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
