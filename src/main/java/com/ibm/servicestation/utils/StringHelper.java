package com.ibm.servicestation.utils;

/**
 * Text helpers.
 */
public class StringHelper {

    /**
     * Gives the strings as the text of an array, for example ["proxy:8080","x"], escaping quotes
     * and backslashes; a null entry is written as null.
     */
    public static String strToArray(String[] values) {
        StringBuilder s = new StringBuilder("["); //$NON-NLS-1$
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                s.append(',');
            }
            if (values[i] == null) {
                s.append("null"); //$NON-NLS-1$
            } else {
                s.append('"').append(values[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }
        return s.append(']').toString();
    }
}
