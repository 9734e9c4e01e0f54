package org.ralvevo.alhaqq.prayertimes.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.qibla.prayer.times.data.LocationDao;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class PrayerTimesDatabase extends RoomDatabase {
    /**
     * Volatile, so a database built on one thread is seen fully built by others.
     */
    public static volatile PrayerTimesDatabase instance;
    public static final Companion Companion = new Companion(null);

    public abstract LocationDao locationDao();

    /**
     * Companion.getDatabase for Kotlin callers, which can't reach the Companion field past the
     * nested class of the same name.
     */
    public static PrayerTimesDatabase getInstance(Context context) {
        return Companion.getDatabase(context);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {}

        public final PrayerTimesDatabase getDatabase(Context context) {
            PrayerTimesDatabase database = PrayerTimesDatabase.instance;
            if (database == null) {
                synchronized (this) {
                    // Another thread may have built it while this one waited for the lock.
                    if (PrayerTimesDatabase.instance != null) return PrayerTimesDatabase.instance;
                    // The application context keeps the singleton from holding an activity. On
                    // first creation the file "cities" is filled from the asset db/cities.db.
                    database = Room.databaseBuilder(context.getApplicationContext(),
                            PrayerTimesDatabase.class, "cities")
                            .createFromAsset("db/cities.db")
                            .build();
                    PrayerTimesDatabase.instance = database;
                }
            }
            return database;
        }
    }
}
