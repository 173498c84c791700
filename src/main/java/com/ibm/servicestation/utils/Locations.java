package com.ibm.servicestation.utils;

import java.io.File;

/**
 * Where the appliance keeps its files.
 */
public class Locations {

    private static final File WORKSPACE = new File("/opt/ibm/servicestation/workspace"); //$NON-NLS-1$

    public static File getWorkspace() {
        return WORKSPACE;
    }
}
