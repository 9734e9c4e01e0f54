package org.ralvevo.alhaqq.prayertimes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.location.PrayerObservers;

import java.util.function.BooleanSupplier;

import org.ralvevo.alhaqq.prayertimes.db.PrayerTimesDatabase;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: running the main looper with layout passes, finding texts on screen, and
 * clearing the app's process-wide state that outlives Robolectric's per-test application.
 */
final class Screens {

    private Screens() {
    }

    static void reset() {
        PrayerObservers.observers.clear();
        PrayerTimesDatabase.instance = null;
        // Material's snackbar queue is process-wide too: a snackbar left by an earlier test would
        // hold back the next one until its timeout, which never runs on the new looper.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Screens.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    /** Lets the main looper run and lays the window out, as a device's frames would. */
    static void settle(Activity activity) {
        View window = activity.getWindow().getDecorView();
        for (int pass = 0; pass < 3; pass++) {
            shadowOf(Looper.getMainLooper()).idle();
            window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 720, 1280);
        }
    }

    /** Runs the main looper until a background task's result has arrived. */
    static void await(Activity activity, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            settle(activity);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first shown TextView under root whose text contains the given text, or null. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
