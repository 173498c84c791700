/*
 * Stand-in for the ECC client library's ECCException, which cannot be had here: the error of an
 * ECC call, its code in the message.
 */
package com.ibm.ecc.common;

public class ECCException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The root data directory is not set, or a file or setting is missing. */
    public static final int CONFIGURATION = 1;
    /** A file could not be read or written. */
    public static final int IO = 2;
    /** The support server could not be reached or refused the request. */
    public static final int SERVER = 3;

    public ECCException(int code) {
        this(code, null);
    }

    public ECCException(int code, String detail) {
        super("ECC error " + code + (detail == null ? "" : ": " + detail));
    }
}
