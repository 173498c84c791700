/*
 * Implements IControl as a declarative-services component: activate keeps the bundle context,
 * deactivate drops it, and restart hands the system bundle update to a background job that starts
 * after the delay, so the caller returns at once.
 */
package com.ibm.servicestation.control;

import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;

/**
 * The {@link IControl} service: a restart updates the system bundle, which stops the framework
 * and starts it again with the same bundles.
 */
public class Control implements IControl {

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private BundleContext context;

    protected void activate(ComponentContext ctx) {
        context = ctx.getBundleContext();
    }

    protected void deactivate(ComponentContext ctx) {
        context = null;
    }

    public void restart(String initiator, long delayMillis) {
        // Captured at call time, so the job uses the context it was asked with even if deactivate
        // clears the field before the job runs.
        final BundleContext ctx = context;
        logger.info("Restart requested by " + initiator + " in " + delayMillis + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Job job = new Job("Restart") { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    ctx.getBundle(Constants.SYSTEM_BUNDLE_LOCATION).update();
                    return Status.OK_STATUS;
                } catch (Exception e) {
                    logger.error("Restart failed", e); //$NON-NLS-1$
                    // A failed update is logged and ends the job with an error status; nothing
                    // reaches the caller, which has already returned.
                    return Status.error("Restart failed", e); //$NON-NLS-1$
                }
            }
        };
        // A system job, so the jobs framework keeps it out of user progress views.
        job.setSystem(true);
        job.schedule(delayMillis);
    }
}
