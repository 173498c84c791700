package com.ibm.servicestation.health;

/**
 * One health finding. Severities are those of IStatus (OK 0, INFO 1, WARNING 2, ERROR 4, CANCEL
 * 8), with 3 for a state that is not known. The label names the text a user interface shows, with
 * args, the text of an array, bound into it; message is the same in plain words.
 */
public class Health {

    private static final String[] SEVERITIES = { "OK", "INFO", "WARNING", "UNKNOWN", "ERROR" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    protected int severity;
    protected final String category;
    private final int code;
    private final String message;
    private final String label;
    private final String args;

    public Health(int severity, String category, int code, String message, String label, String args) {
        this.severity = severity;
        this.category = category;
        this.code = code;
        this.message = message;
        this.label = label;
        this.args = args;
    }

    public int getSeverity() {
        return severity;
    }

    @Override
    public String toString() {
        String sev = (severity >= 0 && severity < SEVERITIES.length) ? SEVERITIES[severity] : (severity == 8 ? "CANCEL" : String.valueOf(severity)); //$NON-NLS-1$
        return "[" + sev + "] " + category + "/" + code + " " + label + (args == null ? "" : " " + args) + ": " + message; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    }
}
