// Stand-in for the client platform's number formats.
package com.garvozo.ignition.common;

import java.text.NumberFormat;
import java.util.Locale;

public final class FormatUtil {
    private FormatUtil() {
    }

    public static NumberFormat getNumberInstance(Locale locale) {
        return NumberFormat.getNumberInstance(locale);
    }

    public static NumberFormat getPercentInstance(Locale locale) {
        return NumberFormat.getPercentInstance(locale);
    }
}
