package com.ibm.servicestation.jobs;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Names shared by the product's jobs.
 */
public interface IJobConstants {

    /**
     * Job property: who started the run, "System" for scheduled runs.
     */
    QualifiedName JOB_INITIATOR_QN = new QualifiedName("com.ibm.servicestation.jobs", "initiator"); //$NON-NLS-1$ //$NON-NLS-2$
}
