/*
 * Stand-in for the system management runtime's SystemEnvironment, which cannot be had here: the
 * folder of the system's binaries and identity files.
 */
package com.ibm.sysmgmt.core.runtime;

public class SystemEnvironment {

    public static String BIN_DIR;
}
