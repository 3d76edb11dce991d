/*
 * Tests the notification settings plugin, which reports and changes the alert channel's vibration
 * and sound. Android does not let an app change a channel's sound or vibration after creating it.
 * So the tests expect a new channel id whenever one of them changes, and the same id when nothing
 * changes. pickSound is driven by answering the ringtone picker that the plugin starts.
 */
package br.com.cymeno.bunkerplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BunkerNotificationSettingsPluginTest {
  private static final String PLUGIN = "BunkerNotificationSettings";
  /**
   * JUnit makes a new instance for each test, so every test starts its own activity.
   */
  private final MainActivity activity = Host.start(null).get();
  private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);
  /**
   * Holds the intent the last pickSound started, so tests can inspect how the picker was opened.
   */
  private Intent picker;

  private JSONObject call(String method, String options) throws Exception {
    return Host.call(activity, PLUGIN, method, options);
  }

  private String channelId(String method, String options) throws Exception {
    return call(method, options).getJSONObject("data").getString("channelId");
  }

  /** Calls pickSound, and the system picker answers with the sound given (none: cancelled). */
  private JSONObject pick(Uri... sound) throws Exception {
    final String id = Host.post(activity, PLUGIN, "pickSound", "{}");
    picker = shadowOf(activity).getNextStartedActivity();
    // pick() has an empty array and gives RESULT_CANCELED; pick((Uri) null) has one null element
    // and gives RESULT_OK with no URI, which means silence.
    final Intent answer = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound.length > 0 ? sound[0] : null);
    shadowOf(activity).receiveResult(picker, sound.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
    // The activity result is handled asynchronously, so the loopers must run before the answer is
    // read.
    Host.idle();
    return Host.answer(activity, id).getJSONObject("data");
  }

  @Test
  public void getPreferencesMakesTheChannelThenRebuildsADeletedOne() throws Exception {
    final JSONObject first = call("getPreferences", "{}").getJSONObject("data");
    assertTrue(first.getBoolean("supported"));
    // The id is a fixed prefix followed by 16 lowercase hex digits.
    assertTrue(first.getString("channelId").matches("bunker_alert_[0-9a-f]{16}"));
    assertTrue(first.getBoolean("vibration"));
    assertEquals("Padrão do aparelho", first.getString("soundName"));

    pick((Uri) null);
    final String silent = channelId("setVibration", "{\"enabled\":false}");
    // Deleting the channel from outside makes getPreferences rebuild it. The rebuilt one keeps
    // vibration off and no sound, so those choices are stored apart from the channel itself.
    notifications.deleteNotificationChannel(silent);
    final JSONObject rebuilt = call("getPreferences", "{}").getJSONObject("data");
    assertNotEquals(silent, rebuilt.getString("channelId"));
    assertFalse(rebuilt.getBoolean("vibration"));
    assertEquals("Sem toque", rebuilt.getString("soundName"));
  }

  @Test
  public void setVibrationMakesAChannelOnlyOnAChange() throws Exception {
    final String first = channelId("getPreferences", "{}");
    final String off = channelId("setVibration", "{\"enabled\":false}");
    assertNotEquals(first, off);
    assertFalse(notifications.getNotificationChannel(off).shouldVibrate());
    // Setting the same value again returns the current channel unchanged.
    assertEquals(off, channelId("setVibration", "{\"enabled\":false}"));
    // With no enabled field, the call is rejected rather than treated as false.
    assertEquals("Preferência de vibração inválida.", Host.rejection(call("setVibration", "{}")));
  }

  @Test
  public void pickSoundKeepsTheChannelOrMakesOneWithThePickedSound() throws Exception {
    final String first = channelId("getPreferences", "{}");
    // A cancelled picker keeps the current channel.
    assertEquals(first, pick().getString("channelId"));
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
    // The picker opens with the device's default notification sound preselected.
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

    final Uri bell = Uri.parse("content://media/internal/audio/media/7");
    final JSONObject picked = pick(bell);
    assertEquals(bell, notifications.getNotificationChannel(picked.getString("channelId")).getSound());
    assertTrue(picked.getBoolean("vibration"));
    // Picking the sound already in use keeps the channel.
    assertEquals(picked.getString("channelId"), pick(bell).getString("channelId"));
    assertEquals("Sem toque", pick((Uri) null).getString("soundName"));
  }

  @Test
  public void pickSoundIsRejectedWithoutAPicker() throws Exception {
    // With checkActivities on, Robolectric fails startActivity for intents that no activity
    // resolves, which simulates a device with no ringtone picker.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals("O seletor de toques não está disponível neste aparelho.", Host.rejection(call("pickSound", "{}")));
  }
}
