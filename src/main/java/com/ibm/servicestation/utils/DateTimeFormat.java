package com.ibm.servicestation.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats of points and spans of time for messages.
 */
public class DateTimeFormat {

    /**
     * yyyy-MM-dd HH:mm:ss, and spans as H:mm:ss.
     */
    public static final DateTimeFormat Compact = new DateTimeFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$

    private final String pattern;

    private DateTimeFormat(String pattern) {
        this.pattern = pattern;
    }

    public String format(long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    public String format(Duration d) {
        long s = d.getTime() / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); //$NON-NLS-1$
    }
}
