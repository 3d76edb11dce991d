/*
 * Tests pinned organization shortcuts. pin checks id, name and slug, then asks ShortcutManager to
 * pin a shortcut whose intent opens MainActivity. That intent must load the organization page both
 * when it reaches a running activity and when it starts the app.
 */
package br.com.cymeno.bunkerplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BunkerOrganizationShortcutPluginTest {
  private static final String ID = "3F2504E0-4F89-11D3-9A0C-0305e82c3301";
  private final ActivityController<MainActivity> app = Host.start(null);

  private JSONObject pin(String id, String name, String slug) throws Exception {
    final JSONObject options = new JSONObject().put("id", id).put("name", name).put("slug", slug);
    return Host.call(app.get(), "BunkerOrganizationShortcut", "pin", options.toString());
  }

  private static String loaded(ActivityController<MainActivity> app) {
    return shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl();
  }

  @Test
  public void pinnedShortcutOpensTheOrganizationPage() throws Exception {
    // The name is trimmed for the label, and the slug keeps its space and accent until the URL is
    // built.
    assertTrue(pin(ID, "  Bunker São Paulo ", "são paulo").getBoolean("success"));
    final ShortcutInfo shortcut = app.get().getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
    assertEquals("organization-" + ID, shortcut.getId());
    assertEquals("Bunker São Paulo", shortcut.getShortLabel());
    assertEquals(0x7f070077, shortcut.getIcon().getResId());
    final Intent intent = shortcut.getIntent();
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("br.com.cymeno.bunkerplay.OPEN_ORGANIZATION", intent.getAction());

    // Delivered to the running activity first, then used as a launch intent below.
    app.newIntent(intent);
    // The slug is percent-encoded as UTF-8: ã becomes %C3%A3 and the space becomes %20.
    assertEquals("https://localhost/organizacoes/s%C3%A3o%20paulo", loaded(app));
    assertEquals("https://localhost/organizacoes/s%C3%A3o%20paulo", loaded(Host.start(intent)));
  }

  @Test
  public void pinRejectsABadOrganizationAndALauncherThatCannotPin() throws Exception {
    // Each row breaks one rule: an id missing its first character, a blank name, a
    // parent-directory slug and a slug containing a slash.
    for (String[] organization : new String[][] {
      { ID.substring(1), "Bunker", "bunker" },
      { ID, " ", "bunker" },
      { ID, "Bunker", ".." },
      { ID, "Bunker", "a/b" },
    }) {
      assertEquals("Organização inválida.", Host.rejection(pin(organization[0], organization[1], organization[2])));
    }
    // The same valid organization is rejected once the launcher reports that it cannot pin.
    shadowOf(app.get().getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
    assertEquals("A tela inicial deste aparelho não permite fixar atalhos pelo app.", Host.rejection(pin(ID, "Bunker", "bunker")));
  }

  @Test
  public void aBadSlugOrAnotherActionLoadsNothing() {
    app.newIntent(new Intent("br.com.cymeno.bunkerplay.OPEN_ORGANIZATION").putExtra("organizationSlug", ".."));
    app.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("organizationSlug", "bunker"));
    // Neither intent changes the URL from the app's start page.
    assertEquals("https://localhost", loaded(app));
  }
}
