package app.qibla.prayer.times.data;

import c.r.b_2;
import c.r.f_2;

public final class LocationDaoImpl implements LocationDao {
    public final f_2 database;
    public final b_2<Location> insertAdapter;

    public LocationDaoImpl(final f_2 database) {
        this.database = database;
        // Values are bound to positions 1 to 6 as id, country, city, latitude, longitude,
        // altitude, so the insert statement's columns must follow this order.
        this.insertAdapter = new b_2<Location>(database) {
            @Override
            public void a(final c.t.a.f.f_2 statement, final Location value) {
                statement.b.bindLong(1, value.id);
                // A null name is bound as SQL NULL instead of being passed to bindString.
                if (value.country == null) {
                    statement.b.bindNull(2);
                } else {
                    statement.b.bindString(2, value.country);
                }
                if (value.city == null) {
                    statement.b.bindNull(3);
                } else {
                    statement.b.bindString(3, value.city);
                }
                statement.b.bindDouble(4, value.latitude);
                statement.b.bindDouble(5, value.longitude);
                statement.b.bindDouble(6, value.altitude);
            }
        };
    }
}
