/*
 * Converts between Date and local-time numbers in yyyyMMddHHmmss form, and formats dates for
 * display.
 */
package com.ixrira.noyau;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Temps {
    private static final String FORMAT = "yyyyMMddHHmmss";

    // Local time now as a number, e.g. 20240131235959.
    public static long longYyyyMMddHHmmss() {
        return Long.parseLong(new SimpleDateFormat(FORMAT, Locale.US).format(new Date()));
    }

    // null when the value does not parse.
    public static Date date(long yyyyMMddHHmmss) {
        SimpleDateFormat f = new SimpleDateFormat(FORMAT, Locale.US);
        // Strict parsing: a month field of 13 gives null instead of rolling into the next year.
        f.setLenient(false);
        try {
            return f.parse(String.valueOf(yyyyMMddHHmmss));
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date) {
        // Short date and time, in the device's default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }
}
