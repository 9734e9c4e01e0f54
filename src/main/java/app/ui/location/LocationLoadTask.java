/*
 * Reads every row of the location table through the preference's DAO and turns each row into a
 * Location. It stores the list on the preference, then posts work to the main looper that sets a
 * LocationAdapter on the location field. The query and cursor reads run on the calling thread,
 * while the view change runs on the main thread.
 */
package app.ui.location;

import app.qibla.prayer.times.data.Location;
import app.qibla.prayer.times.data.LocationDaoImpl;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import java.util.ArrayList;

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

    @Override final public void run() {
        // The cast requires the preference's DAO to be this LocationDaoImpl, since its database
        // field is read directly; any other implementation throws ClassCastException.
        final LocationDaoImpl locationDao = (LocationDaoImpl) locationPreference.locationDao;
        // reuse a pooled query if one is free, otherwise create a new one
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM location", 0);
        locationDao.database.assertNotSuspendingTransaction();
        final Cursor cursor = locationDao.database.query(query, null);
        final ArrayList<Location> locations;
        try {
            // Each column index is looked up by name once, before the loop; a missing column
            // throws IllegalArgumentException before any row is read.
            final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int countryIndex = CursorUtil.getColumnIndexOrThrow(cursor, "country");
            final int cityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "city");
            final int latitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
            final int longitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
            final int altitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "altitude");
            // getCount sizes the list up front, and an empty table yields an empty list that is
            // still published and shown.
            locations = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Rows go through the six-argument constructor, so a NULL country or city read
                // back as null makes that check throw and ends the load.
                locations.add(new Location(cursor.getInt(idIndex), cursor.getString(countryIndex),
                        cursor.getString(cityIndex), cursor.getDouble(latitudeIndex),
                        cursor.getDouble(longitudeIndex), cursor.getDouble(altitudeIndex)));
            }
        } finally {
            // The cursor is closed and release() runs on the query even if reading a row throws;
            // locations is then never published.
            cursor.close();
            query.release();
        }
        // The field is assigned before the post, so the main-thread runnable reads the finished
        // list through it.
        locationPreference.locations = locations;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override final public void run() {
                // itemView must already hold a view with the location id when this runs on the
                // main thread.
                AutoCompleteTextView autoCompleteTextView = (AppCompatAutoCompleteTextView) locationPreference.itemView.findViewById(R.id.location);
                autoCompleteTextView.setAdapter(new LocationPreference.LocationAdapter(locationPreference.getContext(), locationPreference.locations));
            }
        });
    }
}
