/*
 * Immutable value for one stored place: an id, country and city names, and three coordinates.
 * Equality and hash cover all six fields and compare the coordinates by their bits. That way 0.0
 * and -0.0 differ while two NaN values match, and equal objects always hash alike. The
 * seven-argument constructor lets a caller mark the id as defaulted, which stores it as 0.
 */
package app.qibla.prayer.times.data;

import kotlin.jvm.internal.Intrinsics;

public final class Location {
    /** 
     * location id.
     */
    public final int id;
    /** 
     * country name.
     */
    public final String country;
    /** 
     * city name.
     */
    public final String city;
    /** 
     * location latitude.
     */
    public final double latitude;
    /** 
     * location longitude.
     */
    public final double longitude;
    /**
     * location altitude.
     */
    public final double altitude;

    /**
     * country and city must be non-null; the checks throw before any field is assigned.
     */
    public Location(int id, String country, String city, double latitude, double longitude, double altitude) {
        Intrinsics.checkNotNullParameter(country, "country");
        Intrinsics.checkNotNullParameter(city, "city");
        this.id = id;
        this.country = country;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    /**
     * uses id 0 when bit 0 of {@code defaults} is set.
     */
    public Location(int id, String country, String city, double latitude, double longitude, double altitude, int defaults) {
        // Only bit 0 of defaults is read. Example: defaults 1 or 3 gives id 0 whatever id was
        // passed, while defaults 0 or 2 keeps the passed id.
        this((defaults & 1) != 0 ? 0 : id, country, city, latitude, longitude, altitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Location) {
                Location other = (Location) o;
                // Double.compare is used rather than == so that NaN coordinates compare equal to
                // themselves, in step with hashCode, which hashes the raw bits.
                if (id == other.id && Intrinsics.areEqual(country, other.country) && Intrinsics.areEqual(city, other.city)
                        && Double.compare(latitude, other.latitude) == 0
                        && Double.compare(longitude, other.longitude) == 0
                        && Double.compare(altitude, other.altitude) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Fields fold in declaration order with multiplier 31; for example, id 2 starts the result
        // at 62 before country is added.
        int result = id * 31;
        result = (result + (country != null ? country.hashCode() : 0)) * 31;
        result = (result + (city != null ? city.hashCode() : 0)) * 31;
        long latitudeBits = Double.doubleToLongBits(latitude);
        long longitudeBits = Double.doubleToLongBits(longitude);
        long altitudeBits = Double.doubleToLongBits(altitude);
        // Each double's 64 bits are reduced to an int by XORing the high half into the low half.
        return ((result + (int) (latitudeBits ^ latitudeBits >>> 32)) * 31
                + (int) (longitudeBits ^ longitudeBits >>> 32)) * 31
                + (int) (altitudeBits ^ altitudeBits >>> 32);
    }

    @Override
    public String toString() {
        return "Location(id=" + id + ", country=" + country + ", city=" + city + ", latitude=" + latitude
                + ", longitude=" + longitude + ", altitude=" + altitude + ")";
    }
}
