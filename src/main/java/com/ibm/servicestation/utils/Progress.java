package com.ibm.servicestation.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Progress monitor helpers.
 */
public class Progress {

    /**
     * The monitor itself, or one that reports nowhere when it is null.
     */
    public static IProgressMonitor monitorFor(IProgressMonitor monitor) {
        return (monitor == null) ? new NullProgressMonitor() : monitor;
    }

    public static void checkCanceled(IProgressMonitor monitor) throws OperationCanceledException {
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
    }
}
