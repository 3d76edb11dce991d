/*
 * Registers the three native plugins before super.onCreate, so the bridge created there includes
 * them when the web app starts.
 */
package br.com.cymeno.bunkerplay;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(BunkerNotificationSettingsPlugin.class);
    registerPlugin(BunkerAudioImportPlugin.class);
    registerPlugin(BunkerOrganizationShortcutPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
