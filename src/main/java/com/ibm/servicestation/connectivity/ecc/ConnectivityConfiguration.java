/*
 * Runs as an OSGi component that keeps the ECC connectivity settings in step with managed
 * configuration and reports their health. Each configuration update after activation creates or
 * refreshes a single ConnectivityPath, then starts or reruns a MonitorJob. After each run that is
 * not cancelled, the job reschedules itself while the component is alive. getHealth combines the
 * current path, the bound communicator reference and the monitor's issues into one MultiHealth.
 * The class also supplies console commands that read or rewrite eccConnect.properties, run curl,
 * or swap ECC workspace directories and then request an appliance restart.
 */
package com.ibm.servicestation.connectivity.ecc;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.esa.config.IManagedService;
import com.ibm.servicestation.connectivity.ecc.monitor.MonitorJob;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.ConsoleInfo;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.StringHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Service to configure the ECC connectivity options. Background verification
 * of the supplied connectivity configuration is done by a {@link MonitorJob}.
 *
 */
public class ConnectivityConfiguration implements IHealthProvider,
        IManagedService, IHealthConstants, CommandProvider {

    static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";

    private static Log logger =
            Log.getLog(MethodHandles.lookup().lookupClass());


    /**
     * Delay passed to monitor.open when updateMonitor first creates the monitor.
     */
    private static Duration InitialDelay = new Duration(0, 0, 0, 30);

    /**
     * Delay passed to reschedule after each finished monitor run that was not cancelled.
     */
    private static Duration RescheduleDelay = new Duration(0, 24, 0, 0);

    /**
     * True between activate and deactivate. updated ignores configuration while it is false, and
     * the monitor's done listener stops rescheduling once it turns false.
     */
    private boolean alive;

    /**
     * Help text for the console commands, built in activate and returned by getHelp; it is null
     * before activation.
     */
    private ConsoleInfo console;

    /**
     * Service PID from the component properties; ConnectivityPath also receives it, and toString
     * and the checkAlive error show it.
     */
    private String pid;

    /**
     * Service description from the component properties, copied into every updated dictionary
     * before it reaches ConnectivityPath.
     */
    private String desc;

    /**
     * Set by setCommunicator and cleared by unsetCommunicator; while it is null, getHealth adds a
     * no-connectivity-path issue.
     */
    private ServiceReference<?> communicator;

    /**
     * Set by setReporter and cleared by unsetReporter.
     */
    private ServiceReference<?> reporter;

    /**
     * Created on the first non-null update and reused afterwards. It is null before that and again
     * after deactivate, and getHealth reports that as not configured.
     */
    private ConnectivityPath path;

    /**
     * Created lazily by updateMonitor and dropped in deactivate; testConnectivity expects it to
     * exist.
     */
    private MonitorJob monitor;



    /**
     * Pairs the status of a monitor run with that run's audit-log id, as returned by
     * testConnectivity. It is a non-static inner class, so each instance is tied to an outer
     * ConnectivityConfiguration.
     */
    public class TestConnectivityResult {
        public IStatus results;
        public String auditLogId;


        public TestConnectivityResult(IStatus results,
                                      String auditLogId) {
            super();
            this.results = results;
            this.auditLogId = auditLogId;
        }


        public IStatus getResults() {
            return results;
        }


        public void setResults(IStatus results) {
            this.results = results;
        }


        public String getAuditLogId() {
            return auditLogId;
        }


        public void setAuditLogId(String auditLogId) {
            this.auditLogId = auditLogId;
        }
    }


    /**
     * Called by the component runtime before any update. It marks the component alive, keeps the
     * PID and description, and builds the console help; the eccverify usage line matches the
     * options _eccverify parses.
     */
    protected synchronized void activate(ComponentContext ctx) {
        alive = true;
        @SuppressWarnings("unchecked")
        Dictionary<?, ?> props = ctx.getProperties();
        pid = (String) props.get(Constants.SERVICE_PID);
        desc = (String) props.get(Constants.SERVICE_DESCRIPTION);
        console = new ConsoleInfo();
        console.setCaption(desc);
        console
                .addCommand("eccverify -proxyhost host:port | -proxyuser user:password",
                        "Verify Acme connectivity");
    }


    /**
     * The first call creates the monitor as a long-priority system job, attaches a listener that
     * reschedules it after each run, and opens it with InitialDelay. Later calls run the existing
     * job at once with initiator System. The only caller, updated, holds the component lock.
     */
    private void updateMonitor() {
        if (monitor == null) {
            monitor = new MonitorJob(this);
            monitor.setPriority(Job.LONG);
            monitor.setUser(false);
            monitor.addJobChangeListener(new JobChangeAdapter() {

                @Override
                public void done(IJobChangeEvent event) {
                    IStatus result = event.getResult();
                    int sev = result.getSeverity();
                    // A run ending with CANCEL severity, or one finishing after alive turns false,
                    // ends the cycle. Every other severity, errors included, schedules another run
                    // after RescheduleDelay with initiator System.
                    if ((sev != IStatus.CANCEL) && alive) {
                        monitor.setInitiator("System");
                        monitor.reschedule(RescheduleDelay);
                    }
                }
            });
            monitor.open(InitialDelay);
        } else {
            monitor.runNow("System");
        }
    }


    /**
     * Guard for callers that need an active component: it throws IllegalStateException naming the
     * pid before activate or after deactivate.
     */
    protected final void checkAlive() {
        if (!alive) {
            throw new IllegalStateException(NLS.bind(Messages.no_service, pid));
        }
    }


    /**
     * Order matters here. alive is cleared first so the done listener stops rescheduling, then
     * jobs in this object's family are cancelled, the path unregisters its service, and only then
     * does it wait for those jobs. Join failures are ignored, so shutdown always drops the
     * monitor.
     */
    protected synchronized void deactivate(ComponentContext ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_deactivate, this));
        }
        alive = false;
        IJobManager jm = Job.getJobManager();
        jm.cancel(this);
        if (path != null) {
            path.close();
            path = null;
        }
        try {
            jm.join(this, null);
        } catch (Exception e) {
            // ignore
        }
        monitor = null;
    }


    /**
     * Runs without the component lock, so it copies path into a local and uses that one reference
     * throughout. Example: an authproxy path with a communicator bound yields an OK auth-proxy
     * entry and an OK proxy-server entry with host:port as its argument, plus any issues the
     * monitor adds.
     */
    public Health getHealth() {
        ConnectivityPath path = this.path;
        if (path == null) {
            // With no configuration yet, a single severity-3 entry is returned and neither the
            // communicator nor the monitor is consulted.
            return new Health(3, "connectivity", 0,
                    Messages.health_connectivity_not_configured,
                    "labelStatusConnectivityNotConfigured", null);
        }
        MultiHealth issues =
                new MultiHealth("connectivity", 0, Messages.health_ok,
                        "labelStatusHealthOk", null);
        // The authproxy test must come before isProxy, because isProxy is also true for authproxy
        // paths.
        if (path.isDirectConnection()) {
            issues.add(new Health(IStatus.OK, "connectivity", 0,
                    Messages.health_direct_connection,
                    "labelStatusHealthDirectConnection", null));
        } else if (path.isAuthProxy()) {
            issues.add(new Health(IStatus.OK, "connectivity", 0,
                    Messages.health_auth_proxy_connection,
                    "labelStatusHealthAuthProxyConnection", null));
            issues.add(new Health(IStatus.OK, "connectivity", 0,
                    Messages.health_proxy_server, "labelHealthProxyServer",
                    StringHelper.strToArray(new String[]{path.getProxyServer()})));
        } else if (path.isProxy()) {
            issues.add(new Health(IStatus.OK, "connectivity", 0,
                    Messages.health_proxy_connection,
                    "labelHealthProxyConnection", null));
            issues.add(new Health(IStatus.OK, "connectivity", 0,
                    Messages.health_proxy_server, "labelHealthProxyServer",
                    StringHelper.strToArray(new String[]{path.getProxyServer()})));
        } else {
            // Reached when path.type is missing or is not direct, proxy or authproxy.
            issues.add(new Health(3, "connectivity", 0,
                    Messages.health_unknown_path_type,
                    "labelHealthUnknownPathType",
                    StringHelper.strToArray(new String[]{path.getProxyServer()})));
        }
        if (communicator == null) {
            issues.add(new Health(3, "connectivity", 0,
                    Messages.health_no_connectivity_path,
                    "labelHealthNoConnectivityPath", null));
        }
        if (reporter == null) {
        }
        if (monitor != null) {
            monitor.addHealthIssue(issues);
        }
        return issues;
    }


    /**
     * Bind method for the communicator service reference, read by getHealth.
     */
    protected void setCommunicator(ServiceReference<?> ref) {
        this.communicator = ref;
    }


    protected void setReporter(ServiceReference<?> ref) {
        this.reporter = ref;
    }


    /**
     * Used in the debug messages written by deactivate and updated.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ConnectityConfiguration [pid=");
        builder.append(pid);
        builder.append("]");
        return builder.toString();
    }


    /**
     * Clears the binding whichever reference is passed in.
     */
    protected void unsetCommunicator(ServiceReference<?> ref) {
        this.communicator = null;
    }


    /**
     * Clears the binding whichever reference is passed in.
     */
    protected void unsetReporter(ServiceReference<?> ref) {
        this.reporter = null;
    }


    
    /**
     * Receives new managed configuration and returns early before activation, after deactivation,
     * or when props is null. The same dictionary then goes to ConnectivityPath, which writes the
     * ECC files and registers or updates its service. Finally the monitor is started or rerun to
     * verify the new settings.
     */
    @SuppressWarnings("unchecked")
	public synchronized void updated(@SuppressWarnings("rawtypes") Dictionary props) throws ConfigurationException {
        if (!alive) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_updated, this, props));
        }
        if (props == null) {
            return;
        }
        if(desc != null){
            props.put(Constants.SERVICE_DESCRIPTION, desc);
        }
        if (path == null) {
            path = new ConnectivityPath(pid, props);
        } else {
            path.setProperties(props);
        }
        updateMonitor();
    }

    
    /**
     * Shows the FSP environment or switches it between 'test' and 'prod'.
     */
    public void _eccfspenv(CommandInterpreter ci) throws Exception {

        // The current environment is taken from the location URL in eccConnect.properties: a URL
        // containing serviceProviderTest means test, and anything else means prod.
        final String SP_URL_PROPERTY = "_IBM.SP_LOCATION_URL";
        final String SP_INIT_PROPERTY = "_IBM.SP_UPDATE_INIT";
        // Location URL written into the properties when test is set up for the first time.
        final String ENVTEST = "https://stg-edge.example/eccedge/gateway/services/projects/ecc/serviceProviderTestV2.gzip";

        // The active ECC workspace is the ecc directory; the other environment is kept in eccTest
        // or eccProd and swapped in by renaming.
        final String eccDirMain = "/opt/ibm/servicestation/workspace/ecc";
        final String eccDirTest = "/opt/ibm/servicestation/workspace/eccTest";
        final String eccDirProd = "/opt/ibm/servicestation/workspace/eccProd";

        // Shell commands run only when no eccTest directory exists yet: they copy the active
        // workspace and delete the eccReq file in the copy.
        final String copyDir =
                "cp -ar /opt/ibm/servicestation/workspace/ecc /opt/ibm/servicestation/workspace/eccTest";
        final String delReq =
                "rm /opt/ibm/servicestation/workspace/eccTest/eccReq";

        File fmain = new File(eccDirMain);
        File ftest = new File(eccDirTest);
        File fprod = new File(eccDirProd);

        final String TEST = "test";
        final String PROD = "prod";
        final String VIEW = "view";

        // Exactly one argument is taken, view, test or prod, compared without regard to case.
        String fspEnv = ci.nextArgument();
        if (fspEnv == null) {
            ci.println("ERROR: Environment parameter required");
            return;
        }

        if (!fspEnv.equalsIgnoreCase(TEST) && !fspEnv.equalsIgnoreCase(PROD)
                && !fspEnv.equalsIgnoreCase(VIEW)) {
            ci.println(
                    "ERROR: Environment parameter invalid. Allowed values (view, test, prod)");
            return;
        }

        // The file is loaded here only to read the location URL; the later write reloads it with
        // true before changing properties.
        Config config = new Config();
        try {
            config.load("eccConnect.properties", false);
            String ccf = config.getProperty(SP_URL_PROPERTY);
            config.unlock();
            // view prints the environment, a request for the current one changes nothing, and a
            // request for the other one swaps directories and requests a restart.
            if (ccf.contains("serviceProviderTest")) {
                // 'Test' environment
                if (fspEnv.equalsIgnoreCase(VIEW)) {
                    ci.println("Fsp environment: test");
                } else if (fspEnv.equalsIgnoreCase(TEST)) {
                    ci.println("Fsp environment already set to 'test'");
                } else {
                    // Switching from test to prod keeps the active test workspace as eccTest and
                    // makes eccProd active. Without an eccProd directory nothing is renamed and no
                    // restart is requested.
                    if (fprod.exists()) {
                        fmain.renameTo(ftest);
                        fprod.renameTo(fmain);
                        ci.println("Success setting FSP environment to 'prod'");
                        ci.println();
                        ci.println(
                                "** THE APPLIANCE WILL RESTART IN 20 SECONDS! **");
                        startRestartJob(this);
                    } else {
                        ci.println(
                                "ERROR: unexpected error...prod directory doesn't exist");
                    }
                }
            } else {
                // 'Prod' environment
                if (fspEnv.equalsIgnoreCase(VIEW)) {
                    ci.println("Fsp environment: prod");
                } else if (fspEnv.equalsIgnoreCase(PROD)) {
                    ci.println("Fsp environment already set to 'prod'");
                } else {
                    // Switching from prod to test swaps in an existing eccTest. Otherwise it first
                    // creates one from a copy of the active workspace, and after the swap sets
                    // SP_UPDATE_INIT to NO and the location URL to the test value.
                    if (ftest.exists()) {
                        fmain.renameTo(fprod);
                        ftest.renameTo(fmain);
                    } else {
                        NativeCommand nativeCommand = new NativeCommand();
                        // Set up /eccTest
                        nativeCommand.execWait(copyDir);
                        // Delete eccReq in /eccTest
                        nativeCommand.execWait(delReq);
                        fmain.renameTo(fprod);
                        ftest.renameTo(fmain);
                        // set SP_UPDATE_INIT to NO & SP_LOCATION_URL
                        config.load("eccConnect.properties", true);
                        config.setProperty(SP_INIT_PROPERTY, "NO");
                        config.setProperty(SP_URL_PROPERTY, ENVTEST);
                        config.store(true);
                        config.unlock();
                    }
                    ci.println("Success setting FSP environment to 'test'");
                    ci.println();
                    ci.println(
                            "** THE APPLIANCE WILL RESTART IN 20 SECONDS! **");
                    // Every successful switch ends with startRestartJob, which queues a restart
                    // delayed by 20000 ms.
                    startRestartJob(this);
                }
            }
        } catch (ECCException e) {
            // An ECC read or write failure ends the command before any restart is requested.
            ci.println("ERROR: unable to read configuration: " + e);
            return;
        } finally {
            config.unlock();
        }
    }
    

    /**
     * generic routine to run curl command after setting up parameters
     * 
     * @param ci
     * @throws Exception
     */
    public void _eccverify(CommandInterpreter ci) throws Exception {

        // Arguments go into a list so each value reaches the process as one unsplit argument,
        // while curlCommand holds the same command as text for echoing. Options may repeat, and
        // each one appends another pair of curl arguments.
        String parm;
        String curlCommand = "curl https://support.example";
        String proxy_host_port = null;
        String proxy_user_pwd = null;
        List<String> curlArgs = new ArrayList<String>();
        curlArgs.add("curl");
        curlArgs.add("https://support.example");

        // Each option uses the token after it as its value; a missing value is passed as the text
        // null. Any other token stops the command before curl runs.
        for (parm = ci.nextArgument(); parm != null; parm = ci.nextArgument()) {
            if (parm.equalsIgnoreCase("-proxyhost")) {
                proxy_host_port = ci.nextArgument();
                curlCommand += " --proxy " + proxy_host_port;
                curlArgs.add("--proxy");
                curlArgs.add(String.valueOf(proxy_host_port));
            } else if (parm.equalsIgnoreCase("-proxyuser")) {
                proxy_user_pwd = ci.nextArgument();
                curlCommand += " --proxy-user " + proxy_user_pwd;
                curlArgs.add("--proxy-user");
                curlArgs.add(String.valueOf(proxy_user_pwd));
            } else {
                ci.println("ERROR: parameter not recognized");
                return;
            }
        }
        // curl runs to completion before anything is printed, so the command line and its output
        // appear together after the process exits.
        String output = runCommand(curlArgs);
        ci.println(curlCommand);
        ci.println(output);
    }


    /**
     * Starts the process with stderr merged into stdout, reads every line to end of stream, then
     * waits for exit. Reading before waiting keeps the process from blocking on a full output
     * pipe. Lines are joined with the platform separator, and the exit code is not returned.
     */
    private static String runCommand(List<String> args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(args);
        pb.redirectErrorStream(true);
        Process process = pb.start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append(System.lineSeparator());
            }
        }
        process.waitFor();
        return out.toString();
    }
    

    /**
     * Shows or sets the edge server preference in the ECC connectivity
     * configuration.
     *
     * @param ci
     * @throws Exception
     */
    public void _eccedge(CommandInterpreter ci) throws Exception {

        final String SP_URL_PROPERTY = "_IBM.SP_LOCATION_URL";
        final String SP_INIT_PROPERTY = "_IBM.SP_UPDATE_INIT";

        String parm;

        // Only the lower-case values view, all, yes, no and tls12 are accepted; a missing or
        // different argument prints Invalid syntax and does nothing else.
        parm = ci.nextArgument();
        if (parm == null) {
            ci.println("Invalid syntax");
        } else if (!parm.equals("view") &&
                !parm.equals("all")  &&
                !parm.equals("yes")  &&
                !parm.equals("no")   &&
                !parm.equals("tls12")) {
            ci.println("Invalid syntax");
        } else {
            // The value is upper-cased for the checks below, and for yes or all it is stored as
            // PREFER_EDGE just as it is, for example ALL.
            String value = parm.toUpperCase();
            boolean loadFailed = false;
            Config config = new Config();
            try {
                // Both view and the setting values load the file with true. A load failure is
                // logged and printed and skips everything that follows.
                config.load("eccConnect.properties", true);
            } catch (ECCException e) {
                loadFailed = true;
                logger.error(
                        "Edge setup error. Loading eccConnect.properties failed: "
                            + e);
                ci.println("Error setting edge configuration: " + e);
            }
            if (! loadFailed) {
                try {
                    // NO gives PREFER_EDGE=NO, DIRECT data URIs and no SSL_PROTOCOL. YES or ALL
                    // give INDIRECT with no SSL_PROTOCOL. TLS12 gives PREFER_EDGE=YES,
                    // SSL_PROTOCOL=TLSv1.2 and INDIRECT. After the store, the resulting values are
                    // read back and printed.
                    if (!value.equalsIgnoreCase("VIEW")) {
                        if (value.equalsIgnoreCase("NO")) {
                            config.setProperty("PREFER_EDGE", "NO");
                            config.setProperty("DEFAULT_DATAURI_TYPE",
                                    "DIRECT");
                            config.removeProperty("SSL_PROTOCOL");
                        } else if (value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("ALL")) {
                            config.setProperty("PREFER_EDGE", value);
                            config.removeProperty("SSL_PROTOCOL");
                            config.setProperty("DEFAULT_DATAURI_TYPE",
                                    "INDIRECT");
                        } else if (value.equalsIgnoreCase("TLS12")) {
                            config.setProperty("PREFER_EDGE", "YES");
                            config.setProperty("SSL_PROTOCOL", "TLSv1.2");
                            config.setProperty("DEFAULT_DATAURI_TYPE",
                                    "INDIRECT");
                        }
                        config.store(true);
                        logger.debug("Store eccConnect.properties successful!");
                        ci.println("Success setting edge configuration.");
                        ci.println(
                                "PREFER_EDGE: " + config.getProperty("PREFER_EDGE"));
                        ci.println("DEFAULT_DATAURI_TYPE: "
                                + config.getProperty("DEFAULT_DATAURI_TYPE"));
                        ci.println("SSL PROTOCOL: "
                                + config.getProperty("SSL_PROTOCOL"));
                        ci.println(SP_URL_PROPERTY + ": " + config.getProperty(SP_URL_PROPERTY));
                        ci.println(SP_INIT_PROPERTY + ": " + config.getProperty(SP_INIT_PROPERTY));
                        ci.println();
                        ci.println("** RESTART THE APPLIANCE FOR CHANGES TO TAKE EFFECT! **");
                    } else {
                        // view only prints the stored values together with Config.useEdge; nothing
                        // is written.
                        ci.println("Success reading edge configuration.");
                        ci.println("Use Edge: " +
                                Config.useEdge());
                        ci.println(
                                "PREFER_EDGE: " + config.getProperty("PREFER_EDGE"));
                        ci.println("DEFAULT_DATAURI_TYPE: "
                                + config.getProperty("DEFAULT_DATAURI_TYPE"));
                        ci.println("SSL PROTOCOL: "
                                + config.getProperty("SSL_PROTOCOL"));
                        ci.println(SP_URL_PROPERTY + ": " + config.getProperty(SP_URL_PROPERTY));
                        ci.println(SP_INIT_PROPERTY + ": " + config.getProperty(SP_INIT_PROPERTY));
                        ci.println();
                        config.unlock();
                    }
                } catch (Exception e1) {
                    // Failures from the set or view branch, a failed store included, are logged
                    // and printed to the console.
                    logger.error("Store eccConnect.properties failed: " + e1);
                    ci.println("Error setting edge configuration: " + e1);
                } finally {
                    // Releases the file after a view, a store or a failure.
                    config.unlock();
                }
            }
        }
   }
  

    /**
     * Test connectivity
     */
    public TestConnectivityResult testConnectivity(String initiator)
            throws Exception {
        // Requires a monitor, so it must follow at least one configuration update. If a run is in
        // progress, it returns at once with a jobAlreadyRunning MultiStatus and no audit-log id.
        // Otherwise it starts a run for the initiator, blocks until it ends, and returns that
        // run's result and audit-log id.
        assert (monitor != null);
        if (monitor.getState() == Job.RUNNING) {
            MultiStatus results =
                    new MultiStatus("com.ibm.servicestation.connectivity.ecc",
                            -1, Messages.jobAlreadyRunning, null);
            return new TestConnectivityResult(results, null);
        }
        monitor.runNow(initiator);
        monitor.join();
        return new TestConnectivityResult(monitor.getResult(),
                monitor.getLastRunAuditLogId());
    }


    /**
     * Looks up the IControl service through a short-lived ServiceTracker and asks it to restart as
     * System after 20000 ms. If no IControl is registered, the failure is caught and logged, and
     * the tracker is closed in every case.
     */
    protected static void startRestartJob(Object o) {
        logger.debug("startRestartJob()");
        ServiceTracker<IControl, IControl> tracker =
                new ServiceTracker<IControl, IControl>(Activator.context,
                        IControl.class.getName(), null);
        tracker.open();
        try {
            IControl control = tracker.getService();
            control.restart("System", 20000L);
            logger.debug("Restart job queued");
        } catch (Exception e) {
            logger.error("Error on restart: " + e);
        } finally {
            tracker.close();
        }
    }


    /**
     * Returns the help built in activate, so it needs an activated component.
     */
    public String getHelp() {
        return console.getHelp();
    }
}
