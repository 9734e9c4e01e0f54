/*
 * Room data access object for Location rows. It builds one insertion adapter whose SQL and bind
 * method map a Location's six fields, in order, onto the six columns of the Location table.
 */
package app.qibla.prayer.times.data;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class LocationDaoImpl implements LocationDao {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<Location> insertAdapter;

    public LocationDaoImpl(final RoomDatabase database) {
        this.database = database;
        // The adapter is created once against this database and reused for each insert; INSERT OR
        // ABORT makes a constraint conflict fail that statement and undo its changes.
        this.insertAdapter = new EntityInsertionAdapter<Location>(database) {
            @Override
            public String createQuery() {
                // id 0 is bound as NULL, so SQLite assigns the next autoincrement id.
                return "INSERT OR ABORT INTO `Location` (`id`,`country`,`city`,`latitude`,`longitude`,`altitude`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Location value) {
                // The id is always bound as a number, even 0, and the SQL's nullif is what turns 0
                // into NULL.
                statement.bindLong(1, value.id);
                // A null string is bound with bindNull, never passed to bindString.
                if (value.country == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.country);
                }
                if (value.city == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.city);
                }
                statement.bindDouble(4, value.latitude);
                statement.bindDouble(5, value.longitude);
                statement.bindDouble(6, value.altitude);
            }
        };
    }
}
