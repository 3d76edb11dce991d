/*
 * Tests the audio import plugin under Robolectric, with a fake content provider acting as the
 * sending app. ACTION_SEND, ACTION_SEND_MULTIPLE and ACTION_VIEW intents are delivered to
 * MainActivity, and then the plugin's list, discard and addListener methods are called through
 * Host, as the web layer would call them. Each share is first checked to resolve to MainActivity,
 * so the manifest's intent filters are covered too. Staged files are read back from the cache
 * directory's incoming-audio folder. There, each entry is a directory named by its id that holds
 * the audio file and metadata.json.
 */
package br.com.cymeno.bunkerplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BunkerAudioImportPluginTest {
  private static final String PLUGIN = "BunkerAudioImport";

  /** The other app: serves content://other.app/NAME?type=TYPE&bytes=TEXT. */
  public static class OtherApp extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      // The MIME type comes from the URI's own type parameter, so each test chooses what the
      // sender claims, such as application/octet-stream for memo.
      return uri.getQueryParameter("type");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // Only the display name column is offered, taken from the last path segment, so Ensaio.mp3
      // is reported as the name; no size column is given.
      final MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
      cursor.addRow(new Object[] { uri.getLastPathSegment() });
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
      try {
        // Each open writes the bytes parameter as UTF-8 into a new temporary file and hands out a
        // read-only descriptor to it; an empty value gives an empty file, as vazio.mp3 uses.
        final File file = File.createTempFile("shared", null);
        Files.write(file.toPath(), uri.getQueryParameter("bytes").getBytes(StandardCharsets.UTF_8));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (IOException error) {
        // openFile declares no checked exception here, so an IOException is wrapped in an
        // unchecked one.
        throw new IllegalStateException(error);
      }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  private static Uri shared(String name, String type, String bytes) {
    return Uri.parse("content://other.app/" + name).buildUpon()
      .appendQueryParameter("type", type)
      .appendQueryParameter("bytes", bytes)
      .build();
  }

  @Before
  public void installTheOtherApp() {
    // Registers OtherApp under the authority other.app before each test, so resolver calls on the
    // shared URIs reach it.
    Robolectric.buildContentProvider(OtherApp.class).create("other.app");
  }

  /** Checks that what another app sends reaches the app, then hands it over. */
  private static Intent sent(Intent intent) {
    // Resolving with no flags and asserting MainActivity proves that the manifest accepts this
    // action and type before the intent is delivered.
    final ResolveInfo app = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    assertEquals(MainActivity.class.getName(), app.activityInfo.name);
    return intent;
  }

  private static JSONArray list(MainActivity activity) throws Exception {
    // Each listed file carries id, name, size and path, as the assertions below read them.
    return Host.call(activity, PLUGIN, "list", "{}").getJSONObject("data").getJSONArray("files");
  }

  /** Adds a listener, as the page does, and returns what the retained or new event says. */
  private static int rejected(MainActivity activity) throws Exception {
    // Host.post idles the loopers, so the audioReceived event is evaluated before answer checks
    // that it belongs to this callback id.
    final String id = Host.post(activity, PLUGIN, "addListener", "{\"eventName\":\"audioReceived\"}");
    return Host.answer(activity, id).getJSONObject("data").getInt("rejected");
  }

  @Test
  public void aShareAtLaunchIsStagedAndKeptForALaterListener() throws Exception {
    final Uri song = shared("Ensaio.mp3", "audio/mpeg", "ID3");
    // Here the share is the launch intent, so it is staged before any listener exists.
    final MainActivity activity = Host.start(sent(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, song))).get();
    assertEquals(0, rejected(activity));
    final JSONArray files = list(activity);
    assertEquals(1, files.length());
    final JSONObject file = files.getJSONObject(0);
    assertEquals("Ensaio.mp3", file.getString("name"));
    // Three is the byte length of the provider's content, ID3.
    assertEquals(3, file.getLong("size"));
    // The staged copy is named audio.mp3 inside the entry's own id directory, not after the shared
    // name.
    final File staged = new File(activity.getCacheDir(), "incoming-audio/" + file.getString("id") + "/audio.mp3");
    assertEquals(staged.getAbsolutePath(), file.getString("path"));
    assertEquals("ID3", new String(Files.readAllBytes(staged.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void aShareWhileRunningRejectsWhatIsNotAudioFromAnotherApp() throws Exception {
    // Starts with no intent, then delivers the share to the already running activity through
    // newIntent.
    final ActivityController<MainActivity> app = Host.start(null);
    assertEquals(0, list(app.get()).length());
    // Only voz and memo come from other.app with content and a non-text type. The file URI, the
    // empty mp3, the text/plain one and the app's own fileprovider URI make up the four rejections
    // expected below.
    final ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
      shared("voz", "audio/ogg", "OggS"),
      shared("memo", "application/octet-stream", "ID3"),
      Uri.parse("file:///sdcard/voz.mp3"),
      shared("vazio.mp3", "audio/mpeg", ""),
      shared("notas", "text/plain", "texto"),
      Uri.parse("content://br.com.cymeno.bunkerplay.fileprovider/incoming_audio/a.mp3")
    ));
    final Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/mpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    app.newIntent(sent(share));
    // Lets the plugin thread copy the files and post its results to the main thread.
    Host.idle();
    assertEquals(4, rejected(app.get()));
    final JSONArray files = list(app.get());
    assertEquals(2, files.length());
    // voz has no extension, and its staged path ends in audio.ogg, matching its audio/ogg type.
    assertTrue(files.getJSONObject(0).getString("path").endsWith("/audio.ogg"));
    // memo has no extension and a generic type, and it is listed as memo.mp3, matching the share's
    // audio/mpeg type.
    assertEquals("memo.mp3", files.getJSONObject(1).getString("name"));
  }

  @Test
  public void listDropsUnfinishedCorruptAndOldEntriesAndDiscardRemovesOne() throws Exception {
    final Uri take = shared("a.wav", "audio/wav", "RIFF");
    // ACTION_VIEW carries the audio as data and type, not as EXTRA_STREAM.
    final MainActivity activity = Host.start(sent(new Intent(Intent.ACTION_VIEW).setDataAndType(take, "audio/wav"))).get();
    final String id = list(activity).getJSONObject(0).getString("id");
    final File directory = new File(activity.getCacheDir(), "incoming-audio");
    final File metadata = new File(directory, id + "/metadata.json");
    // Replacing the dashes gives three ids of the same length that differ from the real one: a
    // .pending directory, one whose metadata will be corrupted, and one that will be aged.
    final File[] dropped = {
      new File(directory, id.replace('-', '0') + ".pending"),
      new File(directory, id.replace('-', '1')),
      new File(directory, id.replace('-', '2')),
    };
    for (File entry : dropped) {
      assertTrue(entry.mkdirs());
      Files.copy(metadata.toPath(), new File(entry, "metadata.json").toPath());
    }
    // Truncated JSON, so the copied metadata cannot be parsed.
    Files.write(new File(dropped[1], "metadata.json").toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
    // Dates the third directory eight days back: 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms.
    assertTrue(dropped[2].setLastModified(System.currentTimeMillis() - 8L * 24L * 60L * 60L * 1000L));

    // list returns only the real entry and deletes the three others, as the next loop checks.
    assertEquals(1, list(activity).length());
    for (File entry : dropped) assertFalse(entry.exists());
    // An id that climbs out of the entry directories is rejected before anything is deleted.
    assertEquals("Identificador de áudio inválido", Host.rejection(Host.call(activity, PLUGIN, "discard", "{\"id\":\"../incoming-audio\"}")));
    assertTrue(Host.call(activity, PLUGIN, "discard", "{\"id\":\"" + id + "\"}").getBoolean("success"));
    // discard removes the entry's whole directory, not just its files.
    assertFalse(metadata.getParentFile().exists());
    assertEquals(0, list(activity).length());
  }
}
