/*
 * Takes audio that other apps share with or open in this app, copies each item into its own folder
 * in the cache, and lets the web layer read or delete those copies. For each URI from a VIEW, SEND
 * or SEND_MULTIPLE intent, stageAudio runs on a background thread and writes the audio plus a
 * metadata.json into "<id>.pending", then renames that folder to "<id>". An "audioReceived" event
 * then tells the web layer how many URIs failed. The web layer calls list to read the finished
 * entries, which also prunes ".pending" folders and entries older than seven days, and calls
 * discard to delete one by id.
 */
package br.com.cymeno.bunkerplay;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.IntentCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

@CapacitorPlugin(name = "BunkerAudioImport")
public class BunkerAudioImportPlugin extends Plugin {
  /**
   * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000; list deletes entries whose
   * last-modified time is older than this.
   */
  private static final long MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
  /**
   * 50 × 1024 × 1024 = 52,428,800 bytes; the copy loop aborts as soon as the running total passes
   * this.
   */
  private static final long MAX_FILE_BYTES = 50L * 1024L * 1024L;

  @Override
  protected void handleOnNewIntent(Intent intent) {
    String action = intent.getAction();
    if (!Intent.ACTION_VIEW.equals(action) && !Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      return;
    }
    // An insertion-ordered set keeps the share order and drops a URI that appears both in the
    // ClipData and in the data or EXTRA_STREAM field.
    final Set<Uri> uris = new LinkedHashSet<>();
    ClipData clipData = intent.getClipData();
    if (clipData != null) {
      for (int index = 0; index < clipData.getItemCount(); index++) {
        uris.add(clipData.getItemAt(index).getUri());
      }
    }
    if (Intent.ACTION_VIEW.equals(action)) {
      uris.add(intent.getData());
    } else if (Intent.ACTION_SEND.equals(action)) {
      uris.add(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class));
    } else {
      ArrayList<Uri> shared = IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri.class);
      if (shared != null) {
        uris.addAll(shared);
      }
    }
    // ClipData items without a URI, a missing data field or a missing extra all add null, which is
    // removed here so stageAudio never gets null.
    uris.remove(null);
    // Replacing the launch intent with a plain one means a later read of getIntent() no longer
    // carries this share, so it is not processed twice.
    if (getActivity().getIntent() == intent) {
      getActivity().setIntent(new Intent(getContext(), MainActivity.class));
    }
    final String intentType = intent.getType();
    // Copying may be slow, so it runs on the plugin's background executor rather than the thread
    // delivering the intent.
    execute(() -> {
      int rejected = 0;
      for (Uri uri : uris) {
        try {
          stageAudio(uri, intentType);
        } catch (Exception error) {
          rejected += 1;
        }
      }
      JSObject payload = new JSObject();
      // An intent with no usable URI reports 1 rejected instead of 0, so the web side sees a
      // failure. Otherwise the value counts the URIs whose staging threw. The final true asks
      // Capacitor to keep the event until a listener is attached.
      payload.put("rejected", uris.isEmpty() ? 1 : rejected);
      notifyListeners("audioReceived", payload, true);
    });
  }

  private File directory() {
    return new File(getContext().getCacheDir(), "incoming-audio");
  }

  private void stageAudio(Uri uri, String intentType) throws Exception {
    // Only content URIs are accepted; file and other schemes are rejected before any read.
    if (!"content".equals(uri.getScheme())) {
      throw new IOException("Fonte de áudio inválida");
    }
    // URIs served by this app's own ".fileprovider" authority are refused.
    if ((getContext().getPackageName() + ".fileprovider").equals(uri.getAuthority())) {
      throw new IOException("Fonte de áudio inválida");
    }
    ContentResolver resolver = getContext().getContentResolver();
    String mime = resolver.getType(uri);
    String displayName = null;
    try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        displayName = cursor.getString(0);
      }
    }
    String safeName = displayName != null && !displayName.trim().isEmpty() ? displayName : "Áudio compartilhado";
    // Control characters, slashes and backslashes become "_", e.g. "a/b\c.mp3" becomes
    // "a_b_c.mp3". The name is only stored in the metadata; the file on disk is always
    // "audio.<ext>".
    safeName = safeName.replaceAll("[\\p{Cntrl}/\\\\]", "_");
    int dot = safeName.lastIndexOf('.');
    // The text after the last dot, lower-cased: "Song.MP3" gives "mp3", and a name with no dot
    // gives "".
    String extension = dot >= 0 ? safeName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    if (!extension.matches("mp3|mp4|m4a|aac|wav|flac|aif|aiff|ogg|oga|opus")) {
      // The resolver's MIME type is preferred; the intent's type is used only when the resolver
      // returns null or the generic octet-stream. For example, "voice.dat" with audio/mpeg is
      // renamed "voice.dat.mp3".
      String contentType = mime == null || mime.equals("application/octet-stream") ? intentType : mime;
      extension = extensionFor(contentType);
      if (extension == null) {
        throw new IOException("Formato de áudio incompatível");
      }
      safeName = safeName + "." + extension;
    }

    String id = UUID.randomUUID().toString();
    File pending = new File(directory(), id + ".pending");
    File destination = new File(directory(), id);
    // mkdirs returns false if the folder already exists or cannot be created; either way the item
    // is rejected.
    if (!pending.mkdirs()) {
      throw new IOException("Não foi possível preparar o áudio");
    }
    File staged = new File(pending, "audio." + extension);
    try (
      InputStream input = resolver.openInputStream(uri);
      OutputStream output = new FileOutputStream(staged)
    ) {
      if (input == null) {
        throw new IOException("Áudio inacessível");
      }
      byte[] buffer = new byte[65536];
      long total = 0;
      int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        // The limit is checked before the chunk is written, so the partial file never exceeds the
        // limit by more than one buffer.
        if (total > MAX_FILE_BYTES) {
          throw new IOException("Áudio acima de 50 MB");
        }
        output.write(buffer, 0, read);
      }
      if (total == 0) {
        throw new IOException("Áudio vazio");
      }
    } catch (Throwable error) {
      // Any failure, including the size and empty checks, removes the partial ".pending" folder
      // and rethrows so the caller counts a rejection.
      deleteEntry(pending);
      throw error;
    }

    try {
      JSObject metadata = new JSObject();
      metadata.put("id", id);
      metadata.put("name", safeName);
      // The recorded path points into the final folder, which becomes valid only after the rename
      // below.
      metadata.put("path", new File(destination, staged.getName()).getAbsolutePath());
      metadata.put("size", staged.length());
      try (OutputStream out = new FileOutputStream(new File(pending, "metadata.json"))) {
        out.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
      }
      // The rename publishes the entry in one step. Until then the ".pending" suffix makes list
      // treat it as leftover.
      if (!pending.renameTo(destination)) {
        throw new IOException("Não foi possível guardar o áudio");
      }
    } catch (Throwable error) {
      deleteEntry(pending);
      throw error;
    }
  }

  /**
   * Parameters after ";" are dropped and case is ignored, so "Audio/MPEG; x=1" gives "mp3". An
   * unknown or null type gives null, which rejects the item.
   */
  private static String extensionFor(String mime) {
    if (mime == null) return null;
    switch (mime.split(";", 2)[0].toLowerCase(Locale.ROOT)) {
      case "audio/mp4":
      case "audio/m4a":
      case "audio/x-m4a":
        return "m4a";
      case "audio/aac":
        return "aac";
      case "audio/mpeg":
      case "audio/mp3":
        return "mp3";
      case "audio/wav":
      case "audio/x-wav":
        return "wav";
      case "audio/flac":
        return "flac";
      case "audio/aiff":
      case "audio/x-aiff":
        return "aiff";
      case "audio/ogg":
      case "application/ogg":
        return "ogg";
      case "audio/opus":
        return "opus";
      default:
        return null;
    }
  }

  @PluginMethod
  public void list(PluginCall call) {
    // listFiles returns null when nothing has been staged yet and the folder does not exist; the
    // result is then an empty array.
    File[] entries = directory().listFiles();
    JSArray files = new JSArray();
    if (entries != null) {
      // Oldest entries come first.
      Arrays.sort(entries, Comparator.comparingLong(File::lastModified));
      for (File entry : entries) {
        if (entry.getName().endsWith(".pending") || System.currentTimeMillis() - entry.lastModified() > MAX_AGE_MS) {
          deleteEntry(entry);
          continue;
        }
        try (Scanner scanner = new Scanner(new File(entry, "metadata.json"), "UTF-8")) {
          // The "\A" delimiter makes the whole file one token. A missing or unparsable
          // metadata.json deletes the entry instead of failing the call.
          files.put(new JSObject(scanner.useDelimiter("\\A").next()));
        } catch (Exception error) {
          deleteEntry(entry);
        }
      }
    }
    JSObject response = new JSObject();
    response.put("files", files);
    call.resolve(response);
  }

  @PluginMethod
  public void discard(PluginCall call) {
    String id = call.getString("id", "");
    // A missing id becomes "". Only 36 hex digits or hyphens (the length of a UUID) are accepted,
    // so the id cannot contain a path separator or "..".
    if (!id.matches("[0-9a-f-]{36}")) {
      call.reject("Identificador de áudio inválido");
      return;
    }
    deleteEntry(new File(directory(), id));
    // Deletion results are not reported by deleteEntry, so success is checked by whether the
    // folder still exists.
    if (new File(directory(), id).exists()) {
      call.reject("Não foi possível descartar o áudio");
      return;
    }
    call.resolve();
  }

  /**
   * Deletes the direct children and then the entry itself. For a plain file listFiles returns null
   * and only the file is deleted.
   */
  private static void deleteEntry(File entry) {
    File[] children = entry.listFiles();
    if (children != null) {
      for (File child : children) {
        child.delete();
      }
    }
    entry.delete();
  }
}
