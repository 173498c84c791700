package com.ibm.servicestation.utils;

/**
 * A span of time in milliseconds.
 */
public class Duration {

    private final long time;

    /**
     * No time at all.
     */
    public Duration() {
        this(0, 0);
    }

    public Duration(int days, int hours, int minutes, int seconds) {
        this(0, (((days * 24L + hours) * 60 + minutes) * 60 + seconds) * 1000);
    }

    /**
     * The time from start to end, both in milliseconds since the epoch.
     */
    public Duration(long start, long end) {
        this.time = end - start;
    }

    public long getTime() {
        return time;
    }
}
