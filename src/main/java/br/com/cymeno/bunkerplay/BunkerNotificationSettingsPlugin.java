/*
 * Manages one high-importance notification channel whose sound and vibration the web layer can
 * change. An app cannot change a channel's sound or vibration after creating it, so each change
 * creates a new channel with a random id and deletes the old one. The id, sound and vibration flag
 * are kept in private preferences. currentChannel returns the stored channel or rebuilds it from
 * those settings. getPreferences, setVibration and the pickSound/onSoundPicked round trip all go
 * through currentChannel and answer via resolveChannel. Below Android O, every method resolves
 * with supported set to false.
 */
package br.com.cymeno.bunkerplay;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Objects;
import java.util.UUID;

/**
 * Native Android alert-channel configuration: sound and vibration of the app's notification channel.
 */
@CapacitorPlugin(name = "BunkerNotificationSettings")
public class BunkerNotificationSettingsPlugin extends Plugin {
  private static final String SOUND_KEY = "sound";
  private static final String VIBRATE_KEY = "vibrate";
  private static final String CHANNEL_KEY = "channel_id";
  /**
   * Pattern in milliseconds: wait 0, vibrate 220, pause 120, vibrate 220.
   */
  private static final long[] VIBRATION = new long[] { 0L, 220L, 120L, 220L };

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences("bunker_notification_settings", Context.MODE_PRIVATE);
  }

  private NotificationManager notificationManager() {
    return getContext().getSystemService(NotificationManager.class);
  }

  private Uri defaultSound() {
    return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
  }

  /**
   * Creates a fresh channel with a random id for the given sound and vibration,
   * and stores its id and settings in the preferences.
   */
  private NotificationChannel createChannel(Uri sound, boolean vibrate) {
    // The id is "bunker_alert_" plus the first 16 hex characters of a UUID with its hyphens
    // removed.
    final String channelId = "bunker_alert_" + UUID.randomUUID()
      .toString()
      .replace("-", "")
      .substring(0, 16);
    final NotificationChannel channel = new NotificationChannel(
      channelId,
      "Alertas da Bunker Play",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Notificações da agenda e do acolhimento");
    channel.setSound(
      sound,
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    );
    if (vibrate) {
      channel.setVibrationPattern(VIBRATION);
    }
    channel.enableVibration(vibrate);
    // The old id is read before the preferences are overwritten below. The new channel is created
    // before the old one is deleted, so one channel always exists.
    final String previousId = preferences().getString(CHANNEL_KEY, null);
    notificationManager().createNotificationChannel(channel);
    if (previousId != null) notificationManager().deleteNotificationChannel(previousId);
    preferences()
      .edit()
      .putString(CHANNEL_KEY, channelId)
      .putString(SOUND_KEY, sound != null ? sound.toString() : "")
      .putBoolean(VIBRATE_KEY, vibrate)
      .apply();
    // Returns the channel as the system now holds it, not the local object built above.
    return notificationManager().getNotificationChannel(channelId);
  }

  private NotificationChannel currentChannel() {
    final SharedPreferences prefs = preferences();
    final String channelId = prefs.getString(CHANNEL_KEY, null);
    // If no id is saved, or the saved channel no longer exists, the channel is rebuilt from the
    // saved settings.
    final NotificationChannel existing = channelId == null ? null : notificationManager().getNotificationChannel(channelId);
    if (existing != null) return existing;

    // With nothing saved, the defaults are the device's default notification sound and vibration
    // on.
    final String savedSound = prefs.getString(SOUND_KEY, defaultSound().toString());
    final Uri sound = savedSound.isEmpty() ? null : Uri.parse(savedSound);
    return createChannel(sound, prefs.getBoolean(VIBRATE_KEY, true));
  }

  private String soundName(Uri sound) {
    if (sound == null) return "Sem toque";
    if (RingtoneManager.isDefault(sound)) return "Padrão do aparelho";
    try {
      // getRingtone may return null or throw for a URI that cannot be read; both cases fall back
      // to a generic label.
      final Ringtone ringtone = RingtoneManager.getRingtone(getContext(), sound);
      if (ringtone != null) return ringtone.getTitle(getContext());
    } catch (RuntimeException error) {
      // Falls back to the generic label below.
    }
    return "Toque selecionado";
  }

  private void resolveChannel(PluginCall call, NotificationChannel channel) {
    final JSObject result = new JSObject();
    result.put("supported", true);
    result.put("channelId", channel.getId());
    result.put("vibration", channel.shouldVibrate());
    result.put("soundName", soundName(channel.getSound()));
    call.resolve(result);
  }

  private boolean checkSupport(PluginCall call) {
    // Notification channels exist only from API 26 (O). Older devices get supported set to false
    // and the caller must stop.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return true;

    final JSObject result = new JSObject();
    result.put("supported", false);
    call.resolve(result);
    return false;
  }

  @PluginMethod
  public void getPreferences(PluginCall call) {
    if (!checkSupport(call)) return;
    resolveChannel(call, currentChannel());
  }

  @PluginMethod
  public void setVibration(PluginCall call) {
    if (!checkSupport(call)) return;
    final Boolean requested = call.getBoolean("enabled");
    if (requested == null) {
      call.reject("Preferência de vibração inválida.");
      return;
    }

    NotificationChannel channel = currentChannel();

    // A new channel is created only when the setting actually changes, so a repeated request keeps
    // the same id.
    if (channel.shouldVibrate() != requested) {
      channel = createChannel(channel.getSound(), requested);
    }
    resolveChannel(call, channel);
  }

  @PluginMethod
  public void pickSound(PluginCall call) {
    if (!checkSupport(call)) return;

    // This also creates the channel if needed. Its current sound is preselected in the system
    // ringtone picker.
    final Uri currentSound = currentChannel().getSound();
    final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
      .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
      .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Toque da Bunker Play")
      .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
      .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultSound())
      .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
      .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentSound);
    try {
      startActivityForResult(call, intent, "onSoundPicked");
    } catch (ActivityNotFoundException error) {
      call.reject("O seletor de toques não está disponível neste aparelho.");
    }
  }

  @ActivityCallback
  private void onSoundPicked(PluginCall call, ActivityResult result) {
    // A null call means no saved call came back with the result, so there is nothing to resolve.
    if (call == null || !checkSupport(call)) return;

    final NotificationChannel current = currentChannel();
    final Intent data = result.getData();
    // A cancelled picker or missing result data returns the unchanged channel.
    if (result.getResultCode() != Activity.RESULT_OK || data == null) {
      resolveChannel(call, current);
      return;
    }

    // The picked URI is null when the user chose silence. Objects.equals below treats two nulls as
    // equal, so an already silent channel is kept.
    final Uri selected = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    if (Objects.equals(current.getSound(), selected)) {
      resolveChannel(call, current);
      return;
    }
    resolveChannel(call, createChannel(selected, current.shouldVibrate()));
  }
}
