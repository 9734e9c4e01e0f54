package org.ralvevo.alhaqq.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The About screen and the licenses list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutLicensesTest {

    @Test
    public void aboutShowsVersionAndCopyrightAndOpensLicenses() {
        // setup() takes the activity through create, start and resume, so its views are already
        // filled in.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Version 0.9.21", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        assertEquals("\u00A9 2020 - " + Calendar.getInstance().get(Calendar.YEAR) + " Example Labs. All rights reserved.",
                ((TextView) activity.findViewById(R.id.copyrights)).getText().toString());
        activity.findViewById(R.id.fab_licenses).performClick();
        // Robolectric records a started intent instead of launching it, so the next started
        // activity names what the click asked for.
        assertEquals(LicensesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLibraryShowsItsLicenceAndBackReturnsToTheList() {
        LicensesActivity activity = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        Screens.settle(activity);
        ListView list = activity.findViewById(R.id.libraries);
        // Three libraries are listed, and the second is found by its visible name.
        assertEquals(3, list.getAdapter().getCount());
        assertNotNull(Screens.findText(list, "ICLib Java"));

        // This clicks the row at position 1 with id 1; the detail that follows is titled with that
        // library's name and shows its licence text.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Screens.settle(activity);
        assertEquals("ICLib Java", activity.getSupportActionBar().getTitle().toString());
        TextView license = activity.findViewById(R.id.license);
        assertTrue(license.getText().toString().startsWith("Copyright Sam Carter"));

        // Back leaves the detail: the title returns to the list's, and the licence view is gone
        // from the hierarchy.
        activity.onBackPressed();
        Screens.settle(activity);
        assertEquals("Licenses", activity.getSupportActionBar().getTitle().toString());
        assertNull(activity.findViewById(R.id.license));
        assertNotNull(activity.findViewById(R.id.libraries));

        // Up from the list, sent as android.R.id.home, finishes the activity.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(up);
        assertTrue(activity.isFinishing());
    }
}
