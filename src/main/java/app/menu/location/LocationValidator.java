/*
 * Supplies the text checks for location input as four shared function objects, which the insertion
 * dialog attaches to its field watchers. Each call compiles its pattern anew and tests the whole
 * string.
 */
package app.menu.location;

import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * A single class holds four rules, and id picks which one invoke applies.
 */
public final class LocationValidator extends Lambda<Boolean> implements Function1<String, Boolean> {

    public static final LocationValidator NAME_VALIDATOR = new LocationValidator(0);
    public static final LocationValidator LATITUDE_VALIDATOR = new LocationValidator(1);
    public static final LocationValidator LONGITUDE_VALIDATOR = new LocationValidator(2);
    public static final LocationValidator NUMBER_VALIDATOR = new LocationValidator(3);

    /**
     * Ids outside 0 to 3 reach the default branch, where throw null raises a NullPointerException.
     */
    public final int id;

    public LocationValidator(int id) {
        super(1);
        this.id = id;
    }

    // 0: place names (trimmed), 1: latitude, 2: longitude, 3: decimal number
    @Override
    public final Boolean invoke(String i) {
        switch (id) {
        case 0: {
            Intrinsics.checkNotNullParameter(i, "i");
            // The trimmed text must be non-empty and free of the listed symbols, so letters,
            // digits, spaces, hyphens and commas pass, while a blank entry fails.
            final Pattern pattern = Pattern.compile("[^%</>{}@_#&\"()\\[\\]\\\\^+=*!?;`]+");
            String input = StringsKt.trim(i).toString();
            return pattern.matcher(input).matches();
        }
        case 1: {
            Intrinsics.checkNotNullParameter(i, "i");
            // Negatives go down to -68 and positives up to 75, with a comma or dot fraction;
            // exactly 68 or 75 take no fraction, so "-68" passes and "75.5" fails.
            final Pattern pattern = Pattern.compile("^-(68|6[0-7]((,|\\.)\\d+)?|[1-5]?[0-9]((,|\\.)\\d+)?)|(75|7[0-4]((,|\\.)\\d+)?|[1-6]?[0-9]((,|\\.)\\d+)?)$");
            return pattern.matcher(i).matches();
        }
        case 2: {
            Intrinsics.checkNotNullParameter(i, "i");
            // "179,99" and "-180" pass, but "180.5" fails because 180 takes no fraction.
            final Pattern pattern = Pattern.compile("^-?(180|1[0-7][0-9]((,|\\.)\\d+)?|[1-9]?[0-9]((,|\\.)\\d+)?)$");
            return pattern.matcher(i).matches();
        }
        case 3: {
            Intrinsics.checkNotNullParameter(i, "i");
            // Any integer or decimal with an optional minus passes, e.g. "-0,5".
            final Pattern pattern = Pattern.compile("^-?\\d+((,|\\.)\\d+)?+$");
            return pattern.matcher(i).matches();
        }
        default:
            throw null;
        }
    }
}
