package com.ibm.servicestation.connectivity.ecc;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;

/**
 * Plugin activator. It keeps the bundle context and the running instance in statics so other
 * classes in the bundle can reach them.
 */
public class Activator extends Plugin {
    static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
            "(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    // The context: exposed as public static so other layers can use.
    public static BundleContext context;

    // The shared instance of the plug-in
    private static Activator plugin;

    // The ID of the plug-in: exposed for other layers.
    public static final String PLUGIN_ID = "com.ibm.servicestation.connectivity.ecc"; //$NON-NLS-1$

    public static final String ECC_DIR = "ecc";

    public static final String ECC_LOGS_DIR = "ecc/log";

    /**
     * Returns the instance set by the constructor and by start; it is null after stop.
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Resolved against the workspace on every call, so it follows Locations.getWorkspace().
     * Nothing is created on disk.
     */
    public static File getEccDir() {
        return new File(Locations.getWorkspace(), ECC_DIR);
    }

    public static File getEccLogsDir() {
        return new File(Locations.getWorkspace(), ECC_LOGS_DIR);
    }

    public Activator() {
        // Set here as well as in start, so getDefault works before start has run.
        Activator.plugin = this;
    }

    @Override
    public void start(BundleContext ctx) throws Exception {
        // The base Plugin start runs before this bundle's context is published to the statics.
        super.start(ctx);

        // Save the context.
        Activator.context = ctx;

        // Set the plugin so that it is always there.
        Activator.plugin = this;

        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.plugin_starting, ctx.getBundle().getSymbolicName()));
        }

        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.plugin_started, ctx.getBundle().getSymbolicName()));
        }
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.plugin_stopping, ctx.getBundle().getSymbolicName()));
        }

        // Clear the plugin.
        plugin = null;

        // Do the default.
        super.stop(ctx);

        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.plugin_stopped, ctx.getBundle().getSymbolicName()));
        }
    }
}
