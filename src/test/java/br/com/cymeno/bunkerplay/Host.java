package br.com.cymeno.bunkerplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: what a device gives and Robolectric lacks (an installed
 * WebView package and its service worker controller), and the web layer's way of calling a plugin.
 */
public final class Host {
  private static int callbackId;

  private Host() {}

  /** Named in robolectric.properties, so every run has a service worker controller. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  public static ActivityController<MainActivity> start(Intent intent) {
    final PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "140.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle();
    return controller;
  }

  /** Runs the plugin thread's tasks, then what they posted to the main thread. */
  public static void idle() {
    for (int round = 0; round < 2; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        shadowOf(looper).idle();
      }
    }
  }

  /** Posts a call as the web layer does and answers its callback id. */
  public static String post(MainActivity activity, String plugin, String method, String options) throws Exception {
    final MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
      .getJavascriptInterface("androidBridge");
    final String id = String.valueOf(++callbackId);
    handler.postMessage(
      new JSONObject()
        .put("callbackId", id)
        .put("pluginId", plugin)
        .put("methodName", method)
        .put("options", new JSONObject(options))
        .toString()
    );
    idle();
    return id;
  }

  /** Posts a call and returns the answer that the bridge sends back to the web layer. */
  public static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
    return answer(activity, post(activity, plugin, method, options));
  }

  /**
   * The last script evaluated in the web view, {@code window.Capacitor.fromNative({...})}, which
   * must answer the given callback id.
   */
  public static JSONObject answer(MainActivity activity, String id) throws Exception {
    final String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    final JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    if (!id.equals(answer.getString("callbackId"))) throw new AssertionError("No answer to call " + id + ": " + script);
    return answer;
  }

  /** The message of a rejected call's answer. */
  public static String rejection(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }
}
