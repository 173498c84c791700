package com.ibm.servicestation.health;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * A health finding made of others; its severity is the highest of its own and theirs.
 */
public class MultiHealth extends Health {

    private final List<Health> children = new ArrayList<Health>();

    public MultiHealth(String category, int code, String message, String label, String args) {
        super(IStatus.OK, category, code, message, label, args);
    }

    public void add(Health h) {
        children.add(h);
        severity = Math.max(severity, h.getSeverity());
    }

    /**
     * Adds the status as a finding of this one's category, with the status's severity, code and
     * message.
     */
    public void add(IStatus status, String label, String args) {
        add(new Health(status.getSeverity(), category, status.getCode(), status.getMessage(), label, args));
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(super.toString());
        for (Health h : children) {
            s.append("\n  ").append(h); //$NON-NLS-1$
        }
        return s.toString();
    }
}
