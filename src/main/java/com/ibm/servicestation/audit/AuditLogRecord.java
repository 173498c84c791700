package com.ibm.servicestation.audit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * One entry of the audit log: a severity, the label of its text and the arguments bound into it,
 * with child entries below it.
 */
public class AuditLogRecord {

    private final int severity;
    private final String label;
    private final Object[] args;
    private final List<AuditLogRecord> children = new ArrayList<AuditLogRecord>();

    public AuditLogRecord(int severity, String label, Object[] args) {
        this.severity = severity;
        this.label = label;
        this.args = (args == null) ? new Object[0] : args;
    }

    /**
     * Takes the status's message as label||arg||...; a message with no || is the label alone.
     */
    public AuditLogRecord(IStatus status) {
        this(status.getSeverity(), status.getMessage().split("\\|\\|")); //$NON-NLS-1$
    }

    private AuditLogRecord(int severity, String[] parts) {
        this(severity, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void addChild(AuditLogRecord child) {
        children.add(child);
    }

    List<AuditLogRecord> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return severity + " " + label + " " + Arrays.toString(args); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
