package app.location;

import java.time.ZoneId;

import net.iakovlev.timeshape.TimeZoneEngine;

/**
 * Finds the IANA time zone of a place from its coordinates, with timeshape's zone boundaries.
 */
public final class TimeZoneLookup {

    private TimeZoneLookup() {
    }

    /**
     * The engine is built on first use only, since building it takes seconds and memory.
     */
    private static final class Engine {
        static final TimeZoneEngine INSTANCE = TimeZoneEngine.initialize();
    }

    /**
     * @return the zone id at those coordinates, or "UTC" where no zone covers them
     */
    public static String timeZoneId(double latitude, double longitude) {
        return Engine.INSTANCE.query(latitude, longitude).map(ZoneId::getId).orElse("UTC");
    }
}
