/*
 * Robolectric tests of SettingsActivity on a fixed small-phone configuration. They click
 * preferences and drive the location picker and its insertion dialog. Results are checked through
 * PrefsManager, a raw count query on the app database, the alarm manager shadow, BootReceiver's
 * enabled state and toasts. Each test resets shared state, then builds and settles a fresh
 * activity. Work that finishes on background threads, such as loading cities, filtering and
 * inserts, is waited for with Screens.await, which polls while running the main looper.
 */
package org.ralvevo.alhaqq.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.location.PrayerObservers;
import app.location.PrefsManager;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralvevo.alhaqq.prayertimes.db.PrayerTimesDatabase;
import org.ralvevo.alhaqq.prayertimes.ui.notifications.BootReceiver;
import org.ralvevo.alhaqq.prayertimes.ui.notifications.DailyPrayersReceiver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screens, choosing and adding a location, and notifications on/off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt for each test in setUp.
     */
    private SettingsActivity activity;

    @Before
    public void setUp() {
        // Done before building the activity, so it opens a fresh database instance and starts with
        // no observers left by earlier tests.
        Screens.reset();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets fragment transactions commit and views lay out before a test clicks anything.
        Screens.settle(activity);
    }

    /**
     * Looked up each time, because opening a sub-screen replaces the fragment in R.id.settings,
     * and a cached reference would keep the old screen.
     */
    private PreferenceFragmentCompat screen() {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * Clicks the preference, settles so the replacement commits, and returns the fragment now
     * shown.
     */
    private PreferenceFragmentCompat open(String key) {
        screen().findPreference(key).performClick();
        Screens.settle(activity);
        return screen();
    }

    /**
     * Counts Location rows whose column equals the value. The value is bound as an argument, but
     * the column name is concatenated, so only fixed names are passed.
     */
    private int rows(String column, String value) {
        try (Cursor cursor = PrayerTimesDatabase.getInstance(context).getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM Location WHERE " + column + " = ?", new Object[] {value})) {
            // COUNT(*) always yields one row, so moveToFirst lands on it.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void subScreensOpenAndTheirChoicesReachTheTimes() {
        // Searches the decor view, so the text must be shown on the root settings screen.
        assertNotNull(Screens.findText(activity.getWindow().getDecorView(), "Notifications"));
        PreferenceFragmentCompat calculations = open("calculations_menu");
        assertTrue(calculations instanceof SettingsActivity.CalculationsPreferenceFragment);
        assertEquals("Calculations", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(calculations.findPreference("asr_method"));

        // Back pops the sub-screen, and the title returns to the root's.
        activity.onBackPressed();
        Screens.settle(activity);
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat general = open("general_menu");
        ((ListPreference) general.findPreference("times_format")).setValue("24");

        // A saved location lets MainActivity compute times to list.
        new PrefsManager(context).saveLocation("Egypt", "Cairo", 30.0444, 31.2357, 23.0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle(main);
        // The first row's time must be two digits, a colon and two digits, with no AM/PM suffix.
        RecyclerView times = main.findViewById(R.id.prayer_times);
        // The system's 12-hour default gives way to the chosen 24-hour format.
        assertTrue(((TextView) times.getChildAt(0).findViewById(R.id.time)).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void aPickedCityIsSavedObserversAreToldAndTheScreenGoesBack() throws InterruptedException {
        // An array so the lambda can increment a count held outside it.
        int[] told = {0};
        PrayerObservers.addObserver(() -> told[0]++);
        open("location_menu");
        // The add-location button is shown only on the location sub-screen; it is gone again after
        // returning.
        assertEquals(View.VISIBLE, activity.fab.getVisibility());
        AutoCompleteTextView field = activity.findViewById(R.id.location);
        // The adapter is set once the city list has loaded in the background.
        Screens.await(activity, () -> field.getAdapter() != null);
        ListAdapter cities = field.getAdapter();
        assertTrue(cities.getCount() > 30);

        ((android.widget.Filterable) cities).getFilter().filter("casa");
        // Filtering runs asynchronously, so the count is polled until "casa" leaves one match.
        Screens.await(activity, () -> cities.getCount() == 1);
        // Called directly with position 0 and that row's id, as a tap on the single match would
        // be; parent and view are null.
        field.getOnItemClickListener().onItemClick(null, null, 0, cities.getItemId(0));
        Screens.settle(activity);

        assertEquals("Casablanca", new PrefsManager(context).getLocation().getCity());
        // Picking a city notifies each registered observer once.
        assertEquals(1, told[0]);
        // Choosing a city also leaves the sub-screen, emptying the back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Casablanca - Morocco", screen().findPreference("location_menu").getSummary().toString());
        assertEquals(View.GONE, activity.fab.getVisibility());
    }

    /**
     * Opens the location screen, opens the insertion dialog with the floating button, fills the
     * four fields and triggers Save from the dialog's toolbar. The dialog is returned so callers
     * can check field errors or its dismissal.
     */
    private DialogFragment addLocation(String city, String country, String latitude, String longitude) {
        open("location_menu");
        activity.fab.performClick();
        Screens.settle(activity);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LOCATION_INSERTION_DIALOG");
        View form = dialog.getView();
        String[] values = {city, country, latitude, longitude};
        int[] ids = {R.id.city, R.id.country, R.id.latitude, R.id.longitude};
        // values and ids are parallel arrays: city, country, latitude, longitude.
        for (int i = 0; i < 4; i++) {
            ((TextInputLayout) form.findViewById(ids[i])).getEditText().setText(values[i]);
        }
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        Screens.settle(activity);
        return dialog;
    }

    @Test
    public void aValidNewLocationIsInsertedAndTheListReloads() throws InterruptedException {
        // The latitude uses a comma as its decimal mark, and the insert is still expected to
        // succeed.
        DialogFragment dialog = addLocation("Testville", "Nowhere", "12,5", "-45.25");
        // The insert lands asynchronously, so the row count is polled.
        Screens.await(activity, () -> rows("city", "Testville") == 1);
        Screens.await(activity, () -> "Location added".equals(ShadowToast.getTextOfLatestToast()));
        // A null dialog means it was dismissed after saving.
        assertNull(dialog.getDialog());
        AutoCompleteTextView field = activity.findViewById(R.id.location);
        // The picker's adapter must be rebuilt with the new location counted.
        Screens.await(activity, () -> field.getAdapter().getCount() == 43);
    }

    @Test
    public void anInvalidFormShowsTheFieldErrorsAndInsertsNothing() throws InterruptedException {
        // An empty city and a latitude beyond 90 should be rejected, while country and longitude
        // should pass.
        DialogFragment dialog = addLocation("", "Nowhere", "91", "-45.25");
        View form = dialog.getView();
        assertEquals("Invalid value", ((TextInputLayout) form.findViewById(R.id.city)).getError().toString());
        assertEquals("Invalid value", ((TextInputLayout) form.findViewById(R.id.latitude)).getError().toString());
        assertNull(((TextInputLayout) form.findViewById(R.id.country)).getError());
        assertNull(((TextInputLayout) form.findViewById(R.id.longitude)).getError());
        assertEquals("Please correct the invalid fields", ShadowToast.getTextOfLatestToast());

        // Typing checks the field at once.
        ((TextInputLayout) form.findViewById(R.id.latitude)).getEditText().setText("45.5");
        // Editing a field revalidates it at once, without pressing Save.
        assertNull(((TextInputLayout) form.findViewById(R.id.latitude)).getError());
        // Gives any stray background insert time to land before asserting that no row exists.
        Thread.sleep(200);
        assertEquals(0, rows("country", "Nowhere"));
    }

    @Test
    public void notificationsSwitchSetsAndCancelsTheDailyAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ComponentName boot = new ComponentName(context, BootReceiver.class);

        // The first click turns notifications on: it sets one repeating daily alarm and enables
        // BootReceiver.
        screen().findPreference("notifications").performClick();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        Intent daily = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(DailyPrayersReceiver.class.getName(), daily.getComponent().getClassName());
        // No location is saved by this test, so the alarm carries Mecca.
        assertEquals("Mecca", daily.getStringExtra("city"));
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(boot));
        assertEquals("Prayer notifications on", ShadowToast.getTextOfLatestToast());

        // The second click turns them off: it cancels the alarm and disables BootReceiver again.
        screen().findPreference("notifications").performClick();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(boot));

        // Opens the system's notification settings for the "salat_times" channel.
        screen().findPreference("notification_channel_settings").performClick();
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", channel.getAction());
        assertEquals("salat_times", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
