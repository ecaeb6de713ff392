/*
 * Parses and holds a length of time. The text constructor reads an optional minus sign and the
 * digits after it as the count, then maps any remaining text to a TimeUnit through parseUnit,
 * leaving the unit null when nothing remains. getTime(TimeUnit) converts with TimeUnit.convert and
 * treats a missing unit as milliseconds, and toString writes the value back in a form that
 * parseUnit accepts.
 */
package com.talvazo.enterprise.ejb.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A length of time: a number and, optionally, a unit, as written in settings ("30", "30 minutes",
 * "1 hour", "500ms"). Without a unit {@link #getUnit()} is null and the caller picks the default.
 */
public class Duration {

    private long time;

    private TimeUnit unit;

    public Duration(long time, TimeUnit unit) {
        this.time = time;
        this.unit = unit;
    }

    public Duration(String text) {
        String value = text.trim();
        // end stops at the first non-digit after an optional leading minus; for "500ms" it stops
        // at 3, which gives a time of 500 and the unit text "ms".
        int end = 0;
        if (value.startsWith("-")) {
            end = 1;
        }
        while (end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        // Text with no leading digits, such as "ms" or "-", leaves a substring that parseLong
        // rejects, and so does a count too large for a long.
        try {
            this.time = Long.parseLong(value.substring(0, end));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a duration: " + text, e);
        }
        String unitText = value.substring(end).trim();
        this.unit = unitText.isEmpty() ? null : parseUnit(unitText, text);
    }

    private static TimeUnit parseUnit(String unitText, String text) {
        // Matching is case-insensitive through the lowercasing. startsWith also accepts plurals
        // and longer forms such as "hours" or "minutes", and anything that matches no unit throws.
        String u = unitText.toLowerCase(Locale.ROOT);
        if (u.equals("ns") || u.startsWith("nanosecond")) {
            return TimeUnit.NANOSECONDS;
        }
        if (u.equals("us") || u.startsWith("microsecond")) {
            return TimeUnit.MICROSECONDS;
        }
        if (u.equals("ms") || u.startsWith("millisecond")) {
            return TimeUnit.MILLISECONDS;
        }
        if (u.equals("s") || u.equals("sec") || u.startsWith("second")) {
            return TimeUnit.SECONDS;
        }
        if (u.equals("m") || u.equals("min") || u.startsWith("minute")) {
            return TimeUnit.MINUTES;
        }
        if (u.equals("h") || u.equals("hr") || u.startsWith("hour")) {
            return TimeUnit.HOURS;
        }
        if (u.equals("d") || u.startsWith("day")) {
            return TimeUnit.DAYS;
        }
        throw new IllegalArgumentException("Unknown time unit in duration: " + text);
    }

    public long getTime() {
        return time;
    }

    /** The time in the given unit; a duration without a unit is taken as milliseconds. */
    public long getTime(TimeUnit targetUnit) {
        // For example, 30 MINUTES converted to SECONDS gives 1800; converting to a coarser unit
        // truncates, and overflow saturates at Long.MAX_VALUE or Long.MIN_VALUE.
        return targetUnit.convert(time, unit != null ? unit : TimeUnit.MILLISECONDS);
    }

    public TimeUnit getUnit() {
        return unit;
    }

    public void setUnit(TimeUnit unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        return unit == null ? String.valueOf(time) : time + " " + unit.name().toLowerCase(Locale.ROOT);
    }
}
