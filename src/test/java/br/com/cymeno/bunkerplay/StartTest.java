/*
 * Smoke test: the app loads its web start page, and each of the three plugins answers a call
 * through the bridge.
 */
package br.com.cymeno.bunkerplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void loadsTheWebAppAndAnswersEachPluginThroughTheBridge() throws Exception {
    final MainActivity activity = Host.start(null).get();
    assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    // A pin with empty options is rejected, which still proves that the call reached the plugin
    // and was answered.
    assertEquals("Organização inválida.", Host.rejection(Host.call(activity, "BunkerOrganizationShortcut", "pin", "{}")));
    assertTrue(Host.call(activity, "BunkerNotificationSettings", "getPreferences", "{}").getBoolean("success"));
    assertTrue(Host.call(activity, "BunkerAudioImport", "list", "{}").getBoolean("success"));
  }
}
