/*
 * Runs MainActivity under Robolectric with the device's Geocoder replaced by CasablancaGeocoder.
 * It drives the three ViewPager pages: today's times with day arrows (0), the Hijri month's
 * timetable (1) and the qibla compass (2). Helpers select a page and read the rows the
 * RecyclerView has laid out. Others fake the location stack: granted or withheld permissions, GPS
 * off, a network provider on or off, Wi‑Fi connectivity and a network fix. The location tests
 * cover a named fix and an unnamed one, plus three fallbacks to Makkah: denied permission, no fix
 * within 30 seconds and refused location settings. The controller kept by start() lets tests stop,
 * restart and recreate the activity.
 */
package org.ralvevo.alhaqq.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calendar.CalendarDate;
import app.calendar.HijriCalendar;
import app.location.PrayerObservers;
import app.location.PrefsManager;
import app.menu.location.QiblaFragment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainActivity's three pages, finding the location, and the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MainActivityTest.CasablancaGeocoder.class)
public class MainActivityTest {

    /**
     * The application context, shared by the helpers that reach preferences, system services and
     * colours.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The device's geocoder, naming every fix Casablanca, Morocco, unless the device is offline. */
    @Implements(Geocoder.class)
    public static class CasablancaGeocoder {
        /**
         * The field is static so a test can switch it before the activity exists. setUp resets it
         * because static state outlives each test.
         */
        static boolean offline;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            // An IOException is what a geocoder throws without a network, so this sends the app
            // down its path for unnamed fixes.
            if (offline) {
                throw new IOException("offline");
            }
            Address address = new Address(Locale.ENGLISH);
            address.setLocality("Casablanca");
            address.setCountryName("Morocco");
            return Collections.singletonList(address);
        }
    }

    /**
     * Kept from start() so tests can pause, stop, restart or recreate the same activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Screens.reset();
        CasablancaGeocoder.offline = false;
    }

    private MainActivity start() {
        // setup() takes the activity to resumed, and settling afterwards lets its pages finish
        // loading before the assertions.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Screens.settle(activity);
        return activity;
    }

    private static Fragment fragment(MainActivity activity, int position) {
        // The adapter keeps the page fragments in order: position 0 is today's times, 1 the
        // monthly table and 2 the qibla.
        return ((MainActivity.TabStateAdapter) activity.viewPager.getAdapter()).getFragments().get(position);
    }

    private View page(MainActivity activity, int position) {
        // Switching without smooth scrolling selects the page at once, so no scroll animation has
        // to run before the view is read.
        activity.viewPager.setCurrentItem(position, false);
        Screens.settle(activity);
        return fragment(activity, position).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<String> rows(View page, int id) {
        // Only rows the RecyclerView has laid out are its children, so this reads the visible
        // rows, not the whole adapter.
        RecyclerView list = page.findViewById(R.id.prayer_times);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    private int color(int id) {
        // Resolves a colour resource to the ARGB value that getCurrentTextColor reports.
        return ContextCompat.getColor(context, id);
    }

    @Test
    public void todaysTimesForTheSavedLocation() {
        new PrefsManager(context).saveLocation("France", "Paris", 48.8566, 2.3522, 35.0);
        MainActivity activity = start();
        View page = page(activity, 0);

        assertEquals("Paris, France", activity.locationView.getText().toString());
        // The first six rows name the daily times in order, including sunrise as Shurooq.
        assertEquals(Arrays.asList("Fajr", "Shurooq", "Zuhr", "Asr", "Maghrib", "Isha"), rows(page, R.id.prayer).subList(0, 6));
        assertEquals(new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.ENGLISH).format(new GregorianCalendar().getTime()),
                text(page, R.id.gregorian_date));
        CalendarDate hijri = HijriCalendar.toHijri(new GregorianCalendar());
        // The Hijri line is today's converted day, a month name made of letters, apostrophes,
        // spaces or hyphens, and the year.
        assertTrue(text(page, R.id.hijri_date).matches(hijri.day + " [A-Za-z' -]+ " + hijri.year));

        // One row, the next prayer, carries the remaining time in the accent colour.
        TextView next = Screens.findText(page, "Next prayer in ");
        // When a time is due, the row reads Now instead of a countdown, so either text marks the
        // next prayer's row.
        if (next == null) {
            next = Screens.findText(page, "Now");
        }
        assertNotNull(next);
        View row = (View) next.getParent();
        assertEquals(color(R.color.colorAccent), ((TextView) row.findViewById(R.id.prayer)).getCurrentTextColor());
        // Both 24-hour times and 12-hour times with AM or PM are accepted.
        assertTrue(rows(page, R.id.time).get(0).matches("\\d\\d:\\d\\d( [AP]M)?"));
    }

    @Test
    public void arrowsStepTheDay() {
        new PrefsManager(context).saveLocation("Egypt", "Cairo", 30.0444, 31.2357, 23.0);
        MainActivity activity = start();
        View page = page(activity, 0);
        List<String> today = rows(page, R.id.time);

        SimpleDateFormat format = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.ENGLISH);
        // The expected day is taken before the click and then stepped the same way, one day ahead.
        GregorianCalendar day = new GregorianCalendar();
        page.findViewById(R.id.next_date).performClick();
        Screens.settle(activity);
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(format.format(day.getTime()), text(page, R.id.gregorian_date));
        // A different date must give different times for the first six rows.
        assertTrue(!today.subList(0, 6).equals(rows(page, R.id.time).subList(0, 6)));

        // Two steps back from tomorrow land on yesterday.
        page.findViewById(R.id.prev_date).performClick();
        page.findViewById(R.id.prev_date).performClick();
        Screens.settle(activity);
        day.add(Calendar.DAY_OF_MONTH, -2);
        assertEquals(format.format(day.getTime()), text(page, R.id.gregorian_date));
    }

    private void locationDevice(boolean permitted, boolean networkOn) {
        // Permissions are granted only when asked for; otherwise the activity has to request them
        // itself.
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is always off, so only the network provider can supply a fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, networkOn);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is given Wi‑Fi transport, so connectivity checks see the device as
        // online.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    }

    /** The times are Makkah's and a snackbar tells why. */
    private static void assertMakkahFallback(MainActivity activity, String snackbar) {
        assertEquals("Mecca, Saudi Arabia", activity.locationView.getText().toString());
        assertNotNull(Screens.findText(activity.getWindow().getDecorView(), snackbar));
    }

    private void networkFixInCasablanca(MainActivity activity) {
        // The network provider reports a fix at Casablanca's coordinates, and the activity is then
        // settled.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(33.5731);
        fix.setLongitude(-7.5898);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(LocationManager.NETWORK_PROVIDER, fix);
        Screens.settle(activity);
    }

    /** What the location screen does once a picked place is saved. */
    private static void tellObservers() {
        // Iterating a copy of the shared observer list means an observer that adds or removes
        // itself inside onChanged cannot disturb the loop.
        for (PrayerObservers.PrayerObserver observer : new ArrayList<>(PrayerObservers.observers)) {
            observer.onChanged();
        }
    }

    @Test
    public void aNetworkFixNamedByTheGeocoderIsSavedAndShown() {
        locationDevice(true, true);
        MainActivity activity = start();
        page(activity, 0);

        networkFixInCasablanca(activity);

        // The fix is stored in preferences, and the geocoder's locality and country reach the
        // header.
        assertTrue(new PrefsManager(context).isLocationSet());
        assertEquals("Casablanca, Morocco", activity.locationView.getText().toString());
        // The 30-s fallback finds the location and leaves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Casablanca, Morocco", activity.locationView.getText().toString());
    }

    @Test
    public void aFixTheGeocoderCannotNameIsStillSavedAndShown() {
        locationDevice(true, true);
        // With the geocoder throwing, the fix has no name; its latitude must still be saved and
        // the times panel shown.
        CasablancaGeocoder.offline = true;
        MainActivity activity = start();
        View page = page(activity, 0);

        networkFixInCasablanca(activity);

        assertEquals(33.5731, new PrefsManager(context).getLocation().getLatitude(), 1e-9);
        assertEquals(View.VISIBLE, page.findViewById(R.id.panel).getVisibility());
    }

    @Test
    public void deniedPermissionFallsBackToMakkah() {
        locationDevice(false, true);
        MainActivity activity = start();
        page(activity, 0);
        // Without granted permissions, the activity asks for them, fine location among them.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Both permissions are denied through the activity's callback, just as the system dialog
        // would report.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Screens.settle(activity);
        assertMakkahFallback(activity, "Location permission denied");
    }

    @Test
    public void noFixWithinThirtySecondsFallsBackToMakkah() {
        locationDevice(true, true);
        MainActivity activity = start();
        page(activity, 0);
        // No location exists yet, so the header stays empty until the timeout.
        assertEquals("", activity.locationView.getText().toString());

        // Advancing the main looper 30 seconds with no fix triggers the fallback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Screens.settle(activity);
        assertMakkahFallback(activity, "Location unavailable");
    }

    @Test
    public void locationSettingsResultReachesTheActivity() throws InterruptedException {
        // The network provider is off, so location is not enabled; 58 is the request code this
        // test answers with a cancel.
        locationDevice(true, false);
        MainActivity activity = start();
        page(activity, 0);

        activity.onActivityResult(58, Activity.RESULT_CANCELED, null);
        Screens.settle(activity);
        assertMakkahFallback(activity, "Location not enabled");

        // Turned while the request is shown: the restored page takes the result. Play services'
        // missing-services dialog, which a device with Play services never shows, goes first. It
        // comes from Play services' own thread, when that thread has answered.
        FragmentManager fragments = activity.getSupportFragmentManager();
        Screens.await(activity, () -> fragments.findFragmentByTag("GooglePlayServicesErrorDialog") != null);
        ((DialogFragment) fragments.findFragmentByTag("GooglePlayServicesErrorDialog")).dismiss();
        Screens.settle(activity);
        // recreate() builds a new activity instance from saved state, and the result is then
        // delivered to that instance.
        activity = controller.recreate().get();
        Screens.settle(activity);
        activity.onActivityResult(58, Activity.RESULT_CANCELED, null);
        Screens.settle(activity);
        assertMakkahFallback(activity, "Location not enabled");
    }

    @Test
    public void monthlyTimetableOfTheHijriMonth() {
        MainActivity activity = start();
        // No location is saved here, so the table is Makkah's.
        View page = page(activity, 1);
        CalendarDate today = HijriCalendar.toHijri(new GregorianCalendar());

        assertEquals("Mecca, Saudi Arabia", activity.locationView.getText().toString());
        assertTrue(text(page, R.id.hijri_date).endsWith(" " + today.year));
        RecyclerView list = page.findViewById(R.id.prayer_times);
        // There is one row per day of the current Hijri month, so the adapter's count equals the
        // month's length, 29 or 30.
        assertEquals(today.serial, list.getAdapter().getItemCount());
        // Day d sits at index d − 1, so scrolling there makes today's row one of the laid-out
        // children.
        list.scrollToPosition(today.day - 1);
        Screens.settle(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Today's Isha is drawn in the accent colour, and every other visible day's in the
            // light medium colour.
            int expected = text(row, R.id.day).equals(String.valueOf(today.day)) ? R.color.colorAccent : R.color.colorLightMedium;
            assertEquals(color(expected), ((TextView) row.findViewById(R.id.isha)).getCurrentTextColor());
            assertTrue(text(row, R.id.fajr).matches("\\d\\d:\\d\\d( [AP]M)?"));
        }

        // A place chosen in the settings, while this screen is stopped, reaches the table.
        String fajr = text(list.getChildAt(0), R.id.fajr);
        // The activity is stopped before the new place is saved and announced, so the change must
        // be picked up when it returns.
        controller.pause().stop();
        new PrefsManager(context).saveLocation("Indonesia", "Jakarta", -6.2088, 106.8456, 8.0);
        tellObservers();
        controller.restart().start().resume();
        Screens.settle(activity);
        // Jakarta's first-row Fajr differs from Makkah's, which shows the table was rebuilt.
        assertTrue(!fajr.equals(text(list.getChildAt(0), R.id.fajr)));
    }

    @Test
    public void qiblaBearingWithoutACompass() {
        new PrefsManager(context).saveLocation("United Kingdom", "London", 51.5074, -0.1278, 11.0);
        MainActivity activity = start();
        View page = page(activity, 2);

        // With no compass feature, the bearing is still shown as text and a toast explains why
        // there is no compass.
        assertEquals("118.99° North", text(page, R.id.direction));
        assertEquals("No compass on this device", ShadowToast.getTextOfLatestToast());
        // The location settings button starts SettingsActivity.
        page.findViewById(R.id.location_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void compassTurnsAndTheAzimuthTurnsGreenOnTheBearing() {
        // Declaring the compass feature and registering both sensors gives the page a working
        // compass.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        MainActivity activity = start();
        View page = page(activity, 2);
        QiblaFragment qibla = (QiblaFragment) fragment(activity, 2);
        double bearing = qibla.getQiblaBearing();

        // One heading lies within the bearing's whole degree and one is a quarter turn away. A
        // bearing of 118.99 would give 118.5 and 208.99, shown as 118° and 208°.
        for (double heading : new double[] {Math.floor(bearing) + 0.5, bearing + 90}) {
            double radians = Math.toRadians(heading);
            // Gravity straight along z means the device lies flat, and the horizontal field (−20
            // sin h, 20 cos h) points its heading at h. The 400 repeats give the reading time to
            // settle.
            for (int i = 0; i < 400; i++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.81f}).build());
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                        .setValues(new float[] {(float) (-20 * Math.sin(radians)), (float) (20 * Math.cos(radians)), -40f}).build());
            }
            TextView azimuth = page.findViewById(R.id.azimuth);
            // The azimuth text truncates the heading to whole degrees.
            assertEquals((int) heading + "°", azimuth.getText().toString());
            // Green means the heading is on the bearing; the accent colour means it is a quarter
            // turn off.
            assertEquals(color(heading == bearing + 90 ? R.color.colorAccent : R.color.colorLightGreen), azimuth.getCurrentTextColor());
            assertNotNull(page.findViewById(R.id.compass).getAnimation());
            // The indicator ends on the bearing, seen from the new heading.
            float indicatorEnd = ReflectionHelpers.getField(page.findViewById(R.id.qibla_indicator).getAnimation(), "mToDegrees");
            // mToDegrees is the rotation's private end angle, read by reflection, and it must
            // equal the bearing minus the last azimuth.
            assertEquals(bearing - qibla.getLastAzimuth(), indicatorEnd, 0.01);
        }
        // While the compass runs, the window keeps the screen on.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // A new place while the compass runs, then another page: the sensor and the screen rest.
        tellObservers();
        page(activity, 0);
        // Leaving the qibla page removes every sensor listener and clears the keep-screen-on flag.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void menuOpensAboutAndSettings() {
        MainActivity activity = start();
        // Each tap of the menu button opens a fresh popup, so the latest one is taken and one of
        // its items triggered.
        activity.fabMenu.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.about, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.fabMenu.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
