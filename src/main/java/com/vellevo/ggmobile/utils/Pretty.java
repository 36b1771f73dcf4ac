package com.vellevo.ggmobile.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Formats values for display.
 */
public final class Pretty {

    private Pretty() {
    }

    /**
     * Rewrites a date from one pattern to another, e.g. "2024-03-05" from "yyyy-MM-dd" to
     * "d MMMM yyyy" gives "5 March 2024"; a date that doesn't match is returned as given.
     */
    public static String displayDate(String date, String fromPattern, String toPattern, Locale locale) {
        try {
            // SimpleDateFormat is not thread-safe, so formatters are built per call rather than
            // shared.
            return new SimpleDateFormat(toPattern, locale).format(new SimpleDateFormat(fromPattern, locale).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
