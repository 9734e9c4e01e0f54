/*
 * Robolectric tests that send broadcasts to the three notification receivers and check what they
 * leave in the shadow alarm and notification managers. DailyPrayersReceiver gets coordinates and a
 * city, and sets exact wake-up alarms that target PrayerTimeNotificationReceiver. That receiver
 * posts the prayer notification on the "salat_times" channel. BootReceiver sets the repeating
 * daily alarm again only once the "notifications" preference is on. Each test starts from
 * Screens.reset(), and one test swaps the JVM default time zone and restores it afterwards.
 */
package org.ralvevo.alhaqq.prayertimes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.location.PrefsManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralvevo.alhaqq.prayertimes.ui.notifications.BootReceiver;
import org.ralvevo.alhaqq.prayertimes.ui.notifications.DailyPrayersReceiver;
import org.ralvevo.alhaqq.prayertimes.ui.notifications.PrayerTimeNotificationReceiver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The day's prayer alarms, the prayer notification and the reschedule after boot.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Indexed by prayerRank - 1, so rank 1 is Fajr and rank 5 is Isha.
     */
    private static final String[] NAMES = {"Fajr", "Zuhr", "Asr", "Maghrib", "Isha"};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken from the per-test application in setUp, so alarms from an earlier test are not
     * visible.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Clears process-wide singletons that would otherwise carry over from an earlier test into
        // this application.
        Screens.reset();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * sendBroadcast only queues the intent, so the main looper is idled to run onReceive before
     * the caller asserts.
     */
    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDaysPrayersGetOneExactAlarmEach() {
        // Read before the broadcast, so any alarm set for a future prayer has a trigger time of at
        // least this value.
        long now = System.currentTimeMillis();
        broadcast(new Intent(context, DailyPrayersReceiver.class)
                .putExtra("latitude", 48.8566).putExtra("longitude", 2.3522).putExtra("city", "Paris"));

        // Prayers already past are a prefix: all but the last of them get no alarm, and that one is
        // alarmed at its past time. Every later prayer gets its own alarm, up to Isha.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // At least one alarm is expected even late in the day, because the last prayer already
        // past still gets one.
        assertTrue(scheduled.size() >= 1);
        // Alarms cover a run of ranks ending at Isha (5). For example, 3 alarms give firstRank 3,
        // so Asr, Maghrib and Isha are expected.
        int firstRank = 6 - scheduled.size();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Recovers the Intent wrapped in the alarm's PendingIntent.
            Intent prayer = shadowOf(alarm.operation).getSavedIntent();
            int rank = prayer.getIntExtra("prayerRank", 0);
            assertEquals(PrayerTimeNotificationReceiver.class.getName(), prayer.getComponent().getClassName());
            assertEquals(NAMES[rank - 1], prayer.getStringExtra("prayerName"));
            assertEquals("Paris", prayer.getStringExtra("city"));
            // Wall-clock time that wakes the device and may fire while it idles.
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertTrue(alarm.allowWhileIdle);
            assertTrue(rank >= firstRank);
            // Only the first alarmed prayer may lie in the past.
            assertTrue(rank == firstRank || alarm.triggerAtTime >= now);
        }
    }

    @Test
    public void alarmsFallOnTodaysPrayersOfAPlaceEastOfUtc() {
        TimeZone device = TimeZone.getDefault();
        // Riyadh has a fixed UTC offset, so Calendar and SimpleDateFormat below read each trigger
        // as Makkah clock time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh"));
        try {
            broadcast(new Intent(context, DailyPrayersReceiver.class)
                    .putExtra("latitude", 21.42664).putExtra("longitude", 39.82563).putExtra("city", "Mecca"));
            // Makkah's clock hours for Fajr, Zuhr, Asr, Maghrib and Isha in any season.
            int[][] hours = {{4, 5}, {12, 12}, {15, 15}, {17, 19}, {18, 20}};
            // Uses the default (Riyadh) zone, so a trigger shifted by the UTC offset would land on
            // another date.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                int rank = shadowOf(alarm.operation).getSavedIntent().getIntExtra("prayerRank", 0);
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(alarm.triggerAtTime);
                assertEquals(day.format(new Date()), day.format(time.getTime()));
                int hour = time.get(Calendar.HOUR_OF_DAY);
                // Bounds are inclusive. For example, Maghrib (rank 4) must fall at an hour from 17
                // to 19.
                assertTrue(NAMES[rank - 1] + " at " + hour, hour >= hours[rank - 1][0] && hour <= hours[rank - 1][1]);
            }
        } finally {
            // Restored even when an assertion fails, so later tests run in the device's own zone.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void aPastPrayerIsDeferredUntilAskedAgain() {
        DailyPrayersReceiver receiver = new DailyPrayersReceiver();
        // One hour before now.
        Date past = new Date(System.currentTimeMillis() - 3600000);
        // With the last argument false, a past prayer gets no alarm and is kept in the deferred
        // map under its name as a (rank, time) pair.
        receiver.schedulePrayer(context, past, "Asr", "Paris", 3, false);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(new kotlin.Pair<>(3, past), receiver.getDeferredPrayers().get("Asr"));

        // With true, the same past prayer is scheduled at exactly its past time.
        receiver.schedulePrayer(context, past, "Asr", "Paris", 3, true);
        assertEquals(past.getTime(), alarms.getScheduledAlarms().get(0).triggerAtTime);
    }

    @Test
    public void aPrayerNotificationWithItsPictureToneAndVibration() {
        // commit() writes synchronously, so the receiver reads the tone and vibration choices.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("notifications_tone", "1").putBoolean("notifications_vibration", true).commit();
        broadcast(new Intent(context, PrayerTimeNotificationReceiver.class)
                .putExtra("prayerName", "Maghrib").putExtra("prayerRank", 4).putExtra("city", "Paris"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the prayer rank, 4 for Maghrib.
        Notification notification = shadowOf(manager).getNotification(4);
        assertEquals("salat_times", notification.getChannelId());
        assertEquals("Maghrib in Paris", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("It is time for Maghrib", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // Vibration and sound are checked on the channel, not on the notification.
        assertArrayEquals(new long[] {0, 500, 1000}, manager.getNotificationChannel("salat_times").getVibrationPattern());
        // The sound URI is built from the package name and the raw resource id.
        assertEquals("android.resource://org.ralvevo.alhaqq.prayertimes/" + R.raw.notification_tone,
                manager.getNotificationChannel("salat_times").getSound().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootSetsTheDailyAlarmAgainWhenNotificationsAreOn() {
        // Enabled here so the boot broadcast reaches the receiver; the notifications switch in
        // SettingsTest sets this same component state.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        new PrefsManager(context).saveLocation("France", "Paris", 48.8566, 2.3522, 35.0);
        // setPackage limits the implicit broadcast to this app's receivers.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        // A saved location alone is not enough: with the notifications preference unset, nothing
        // is scheduled.
        assertEquals(0, alarms.getScheduledAlarms().size());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notifications", true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        // After the preference is on, the first scheduled alarm carries the saved place to
        // DailyPrayersReceiver.
        Intent daily = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals(DailyPrayersReceiver.class.getName(), daily.getComponent().getClassName());
        assertEquals("Paris", daily.getStringExtra("city"));
        // A delta of 0 requires the exact saved latitude.
        assertEquals(48.8566, daily.getDoubleExtra("latitude", 0), 0);
    }
}
