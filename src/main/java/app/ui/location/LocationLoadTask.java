package app.ui.location;

import app.qibla.prayer.times.data.Location;
import app.qibla.prayer.times.data.LocationDaoImpl;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import c.p.m;
import c.r.h;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.ralvevo.alhaqq.prayertimes.R;
import org.ralvevo.alhaqq.prayertimes.ui.preference.LocationPreference;

/**
 * loads the stored locations into {@link LocationPreference#locations}
 * and sets them as the adapter of the location field.
 */
public final class LocationLoadTask implements Runnable {
    public final LocationPreference locationPreference;


    public LocationLoadTask(LocationPreference locationPreference) {
        this.locationPreference = locationPreference;
    }

    /**
     * The query runs on the calling thread, and the view is touched only through a runnable posted
     * to the main looper.
     */
    @Override final public void run() {
        final LocationDaoImpl locationDao = (LocationDaoImpl) locationPreference.locationDao;
        final TreeMap<Integer, h> queryPool = h.j;
        h query;
        // reuse a pooled query if one is free, otherwise create a new one
        pooled: {
            synchronized (queryPool) {
                // Takes the pooled query with the smallest key of at least 0, and removes it
                // inside the lock so no two callers get the same instance.
                final Map.Entry<Integer, h> entry = queryPool.ceilingEntry(0);
                if (entry != null) {
                    queryPool.remove(entry.getKey());
                    query = entry.getValue();
                    query.b = "SELECT * FROM location";
                    query.i = 0;
                    break pooled;
                }
            }
            // Reached only when the pool had no entry, so a fresh query is built outside the lock.
            query = new h(0);
            query.b = "SELECT * FROM location";
            query.i = 0;
        }
        locationDao.database.b();
        final Cursor cursor = locationDao.database.h(query, null);
        final ArrayList<Location> locations;
        try {
            // Column indexes are looked up by name once, so the row loop does not depend on column
            // order.
            final int idIndex = m.s(cursor, "id");
            final int countryIndex = m.s(cursor, "country");
            final int cityIndex = m.s(cursor, "city");
            final int latitudeIndex = m.s(cursor, "latitude");
            final int longitudeIndex = m.s(cursor, "longitude");
            final int altitudeIndex = m.s(cursor, "altitude");
            locations = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                locations.add(new Location(cursor.getInt(idIndex), cursor.getString(countryIndex),
                        cursor.getString(cityIndex), cursor.getDouble(latitudeIndex),
                        cursor.getDouble(longitudeIndex), cursor.getDouble(altitudeIndex)));
            }
        } finally {
            // The cursor is closed and c() runs on the query even if reading a row throws;
            // locations is then never published.
            cursor.close();
            query.c();
        }
        // The list is assigned before posting, so the posted runnable sees every loaded row.
        locationPreference.locations = locations;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override final public void run() {
                AutoCompleteTextView autoCompleteTextView = (AppCompatAutoCompleteTextView) locationPreference.layout.findViewById(R.id.location);
                autoCompleteTextView.setAdapter(new LocationPreference.LocationAdapter(locationPreference.b, locationPreference.locations));
            }
        });
    }
}
