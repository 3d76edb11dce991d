/*
 * Pins home-screen shortcuts for an organization and opens that organization's page when one is
 * tapped. pin checks the id, name and slug, then asks the launcher to pin a shortcut. The
 * shortcut's intent targets MainActivity with a custom action and the slug as an extra. When that
 * intent arrives, handleOnNewIntent checks the action and slug again and points the WebView at
 * "<local url>/organizacoes/<slug>".
 */
package br.com.cymeno.bunkerplay;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Pins home-screen shortcuts to an organization and opens its page when one is used. */
@CapacitorPlugin(name = "BunkerOrganizationShortcut")
public class BunkerOrganizationShortcutPlugin extends Plugin {
  private static final String ACTION_OPEN_ORGANIZATION =
    "br.com.cymeno.bunkerplay.OPEN_ORGANIZATION";
  private static final String EXTRA_SLUG = "organizationSlug";

  @PluginMethod
  public void pin(PluginCall call) {
    final String id = call.getString("id", "");
    final String name = call.getString("name", "").trim();
    final String slug = call.getString("slug", "");
    // The id must be a UUID in 8-4-4-4-12 hex form, in any case. It becomes the shortcut id
    // "organization-<id>", so pinning the same organization reuses that id.
    if (
      !id.matches("(?i)[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") ||
      name.isEmpty() ||
      !isValidSlug(slug)
    ) {
      call.reject("Organização inválida.");
      return;
    }

    try {
      if (!ShortcutManagerCompat.isRequestPinShortcutSupported(getContext())) {
        call.reject("A tela inicial deste aparelho não permite fixar atalhos pelo app.");
        return;
      }
      final Intent destination = new Intent(getContext(), MainActivity.class)
        .setAction(ACTION_OPEN_ORGANIZATION)
        .putExtra(EXTRA_SLUG, slug);
      final ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(
        getContext(),
        "organization-" + id
      )
        .setShortLabel(name)
        .setIcon(
          IconCompat.createWithResource(
            getContext(),
            R.drawable.ic_organization_shortcut
          )
        )
        .setIntent(destination)
        .build();

      // A true result only means the pin request was sent to the launcher, not that the user
      // accepted it. The null callback asks for no notice when pinning completes.
      if (!ShortcutManagerCompat.requestPinShortcut(getContext(), shortcut, null)) {
        call.reject("Não foi possível solicitar o atalho.");
        return;
      }
      call.resolve();
    } catch (IllegalArgumentException | IllegalStateException | SecurityException error) {
      call.reject("Não foi possível solicitar o atalho.", error);
    }
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    if (
      intent == null ||
      !ACTION_OPEN_ORGANIZATION.equals(intent.getAction())
    ) {
      return;
    }
    final String slug = intent.getStringExtra(EXTRA_SLUG);
    // The slug is checked again because the intent comes from outside the app.
    if (!isValidSlug(slug)) return;

    // Clearing the launch intent keeps a later read of getIntent() from reopening the same page.
    if (getActivity().getIntent() == intent) {
      getActivity().setIntent(new Intent(getContext(), MainActivity.class));
    }
    // appendPath encodes the slug as a single segment, so a slug such as "minha org" becomes
    // ".../organizacoes/minha%20org".
    final Uri organizationPage = Uri.parse(bridge.getLocalUrl())
      .buildUpon()
      .appendPath("organizacoes")
      .appendPath(slug)
      .build();
    bridge.getWebView().loadUrl(organizationPage.toString());
  }

  /**
   * Rejects null, blank, "." and "..", and any slash or backslash, so a slug can only name one
   * path segment under organizacoes.
   */
  private static boolean isValidSlug(String slug) {
    return (
      slug != null &&
      !slug.trim().isEmpty() &&
      !".".equals(slug) &&
      !"..".equals(slug) &&
      slug.indexOf('/') < 0 &&
      slug.indexOf('\\') < 0
    );
  }
}
