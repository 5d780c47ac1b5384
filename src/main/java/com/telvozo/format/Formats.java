/*
 * Two shared formats: INT rounds to a whole number, and DOUBLE keeps at most two decimals and
 * drops trailing zeros, so 12.5 gives "12.5" and 24.0 gives "24".
 */
package com.telvozo.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formats whose text can be read back by Double.parseDouble: no grouping and '.' as the
 * decimal mark whatever the machine's locale.
 */
public class Formats {
    public static final Formats INT = new Formats("0");
    public static final Formats DOUBLE = new Formats("0.##");

    private final DecimalFormat format;

    private Formats(String pattern) {
        format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
    }

    public String formatValue(Object value) {
        // Accepts a Number; DecimalFormat rejects any other object with IllegalArgumentException.
        return format.format(value);
    }
}
