/*
 * Holds one shared static list of PrayerObserver callbacks that callers add and remove by
 * reference.
 */
package app.location;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PrayerObservers {
    /**
     * A plain ArrayList with no locking that allows duplicates, so adding one observer twice keeps
     * two entries.
     */
    public static final List<PrayerObserver> observers = new ArrayList<>();
    public static final PrayerObservers instance = null;

    public interface PrayerObserver {
        public void onChanged();
    }

    public static final void addObserver(final PrayerObserver observer) {
        Intrinsics.checkNotNullParameter(observer, "observer");
        observers.add(observer);
    }

    public static final void removeObserver(final PrayerObserver observer) {
        Intrinsics.checkNotNullParameter(observer, "observer");
        observers.remove(observer);
    }
}
