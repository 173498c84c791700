package com.ibm.servicestation.utils;

/**
 * Times a piece of work: open starts it, close ends it, toString tells the elapsed time.
 */
public class Profile {

    private long start;
    private long end;

    public void open() {
        start = System.currentTimeMillis();
        end = 0;
    }

    public void close() {
        end = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        long stop = (end == 0) ? System.currentTimeMillis() : end;
        return "elapsed " + (stop - start) + " ms"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
