package app.qibla.prayer.times.data;

/**
 * Access to the Location table; LocationDaoImpl is the implementation.
 */
public interface LocationDao {
}
