/*
 * Prints the URL loaded into the WebView and the names of the registered plugins. It is meant to
 * be run by hand to see the app start under Robolectric, not to assert anything.
 */
package br.com.cymeno.bunkerplay;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app with Robolectric as the Android host: {@code mvn -q test -Dtest=Launcher}. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() throws Exception {
    final Bridge bridge = Host.start(null).get().getBridge();
    System.out.println(shadowOf(bridge.getWebView()).getLastLoadedUrl());
    // Bridge keeps its plugins in a private map, so reflection is needed to read the registered
    // names.
    final Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println(((Map<?, ?>) plugins.get(bridge)).keySet());
  }
}
