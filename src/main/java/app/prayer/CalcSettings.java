/*
 * Takes six per-prayer offsets but stores none, so every instance, EMPTY included, holds no state.
 */
package app.prayer;

public class CalcSettings {
    public static final CalcSettings EMPTY = new CalcSettings(0, 0, 0, 0, 0, 0);

    public CalcSettings(double offsetFajr, double offsetSunrise, double offsetDhuhr, double offsetAsr, double offsetMaghrib, double offsetIsha) {
    }
}
