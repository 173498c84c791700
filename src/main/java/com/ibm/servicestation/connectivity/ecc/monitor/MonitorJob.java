/*
 * Runs a background Eclipse job that checks connectivity to named service destinations and turns
 * the outcome into a status, health entries, trace log lines and audit records. run() picks a path
 * from Config.useEdge(). Either it checks three fixed groups of aliases, or it tries three Edge
 * gateway aliases in turn and falls back to the fixed groups when none answers. Each alias goes
 * through verifyAlias, and verifyAliases gathers a group's results. The timestamps and job result
 * left by run() feed addHealthIssue, and the audit record id it keeps is returned by
 * getLastRunAuditLogId.
 */
package com.ibm.servicestation.connectivity.ecc.monitor;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.connectivity.ConnectionInfoEntry;
import com.ibm.ecc.connectivity.ConnectivitySecurityManager;
import com.ibm.ecc.connectivity.ConnectivityService;
import com.ibm.ecc.connectivity.DestinationEntry;
import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.connectivity.ecc.Activator;
import com.ibm.servicestation.connectivity.ecc.ConnectivityConfiguration;
import com.ibm.servicestation.connectivity.ecc.EntityIdProvider;
import com.ibm.servicestation.connectivity.ecc.Messages;
import com.ibm.servicestation.connectivity.ecc.TransactionTest;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.Profile;
import com.ibm.servicestation.utils.Progress;
import com.ibm.servicestation.utils.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;

public class MonitorJob extends Job implements IJobConstants {
	
	static final String COPYRIGHT =
		"IBM Confidential\n" + //$NON-NLS-1$
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright IBM Corp. 2011, 2022"

;

	/**
	 * Listener added in the constructor. When the job is scheduled with an initiator other than
	 * the system one, it writes an audit record naming that initiator, so system schedules leave
	 * no entry here.
	 */
	public class AuditLogger extends JobChangeAdapter {

	    @Override
	    public void scheduled(IJobChangeEvent event) {
	    	if (!isSystemInitiated()) {
	    		AuditLog.instance().log(IStatus.OK, 
	    				"labelAuditConnectionCheckInitiated", //$NON-NLS-1$
	    				new Object[] { getInitiator() });
	    	}

	    }
	}
	
	/**
	 * One destination to check. critical selects ERROR rather than WARNING when the check fails.
	 * allow403 lets an unverified entry whose error code is 403 count as reached.
	 */
	public class Alias {
		
		private String   name_;
		private boolean  critical_;
		private boolean  allow403_;
		
		Alias(String name, boolean critical, boolean allow403) {
			name_	= name;
			critical_ = critical;
			allow403_ = allow403;
		}
		
		public String getName() {
			return name_;
		}
		
		public boolean getCritical() {
			return critical_;
		}
		
		public boolean getAllow403() {
			return allow403_;
		}
		
	}	
				
	static final String CONNECTION_PROP_FILE		= "connection.properties";	//$NON-NLS-1$
	static final String EDGE_MIGRATION_PROP       = "EDGE_MIGRATION_COMPLETE";  //$NON-NLS-1$
	
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	/**
	 * Checked with exitOnFirstSuccess false, so every alias adds its own status. Only the first
	 * alias is critical, so it alone can turn the run to ERROR.
	 */
	private final Alias[]	SERVICE_ALIASES = {
			new Alias("Bulk_Data_1", true, true), //$NON-NLS-1$ 
			new Alias("Fix_Repository_1", false, true), //$NON-NLS-1$ 
			new Alias("Fix_Repository_2", false, true), //$NON-NLS-1$ 
			new Alias("Fix_Repository_7", false, true),  //$NON-NLS-1$ 
			new Alias("Fix_Repository_8", false, true), //$NON-NLS-1$ 
			new Alias("Fix_Repository_9", false, true), //$NON-NLS-1$ 
			new Alias("Fix_Repository_10", false, true) //$NON-NLS-1$ 
	};
	
	/**
	 * Both aliases are critical and are checked with exitOnFirstSuccess true. One OK answer
	 * replaces any earlier failure in this group, but if both fail the run becomes ERROR.
	 */
	private final Alias[]	SP_GATEWAY_ALIASES = {
			new Alias("Update_Order_1", true, true), //$NON-NLS-1$ 
			new Alias("Update_Order_2", true, true) //$NON-NLS-1$ 
	};
	
		
	/**
	 * None of these aliases are critical, and the first OK one ends the group. The worst this
	 * group can add is WARNING.
	 */
	private final Alias[]	SP_CONFIG_ALIASES = {
			new Alias("SP_Config_1", false, true), //$NON-NLS-1$ 
			new Alias("SP_Config_2", false, true),  //$NON-NLS-1$ 
			new Alias("SP_Config_3", false, true),  //$NON-NLS-1$ 
			new Alias("SP_Config_4", false, true),  //$NON-NLS-1$ 
			new Alias("SP_Config_5", false, true),  //$NON-NLS-1$ 
			new Alias("SP_Config_6", false, true),  //$NON-NLS-1$ 
			new Alias("SP_Config_7", false, true),  //$NON-NLS-1$ 
			new Alias("SP_Config_8", false, true)  //$NON-NLS-1$ 
	};
    
	
	/**
	 * Tried one at a time by run(), not through verifyAliases. With allow403 false, a 403 answer
	 * counts as a failure here.
	 */
	private final Alias[] EDGE_GATEWAY_ALIASES = {                      
	      new Alias("Edge_Gateway_1", false, false), //$NON-NLS-1$ 
          new Alias("Edge_Gateway_2", false, false),  //$NON-NLS-1$              
          new Alias("Edge_Gateway_3", false, false)  //$NON-NLS-1$               
	};
                      
	/**
	 * Progress units that verifyAliases reports for each alias it visits, whether the check
	 * succeeds, fails or throws.
	 */
	private static final int WORK = 500;

	private final ConnectivityConfiguration config;
	
	/**
	 * Zero means no run has finished since open() or since the current run began; addHealthIssue
	 * treats zero as "nothing to report".
	 */
	private long lastCompleted;
	private long lastStarted;
	/**
	 * Audit log id of the latest run that was logged. It is null while a run executes and after a
	 * run that wrote no audit record.
	 */
	private String lastActivityLogRunEntry;

	/**
	 * The initiator starts as "System", so scheduled runs count as system-initiated until runNow
	 * or setInitiator sets another value.
	 */
	public MonitorJob(ConnectivityConfiguration config) {
		super("Connectivity Monitor"); //$NON-NLS-1$
		this.config = config;
		setInitiator("System"); //$NON-NLS-1$
		addJobChangeListener(new AuditLogger());
	}

	/**
	 * Severity for the timing entries starts at INFO and becomes OK only once a run has finished
	 * and left a result. The result's severity picks one of three path messages; CANCEL or INFO
	 * adds none. While a run executes, run() has reset lastCompleted to zero, so no path message
	 * appears and the start and elapsed entries carry INFO.
	 */
	public void addHealthIssue(MultiHealth issues) {
		
		int sev = IStatus.INFO;
		
		if (lastCompleted > 0 && getResult() != null) {		// Put off analysis until job is complete
			
			sev = IStatus.OK;			
			IStatus status = getResult();
			switch (status.getSeverity()) {
			case IStatus.OK:
				issues.add(new Status(IStatus.OK, "com.ibm.servicestation.connectivity.ecc", Messages.monitor_path_verified), //$NON-NLS-1$
						"labelMonitorPathVerified", null); //$NON-NLS-1$
				break;				
			case IStatus.WARNING:
				issues.add(new Status(IStatus.WARNING, "com.ibm.servicestation.connectivity.ecc", Messages.monitor_path_has_errors), //$NON-NLS-1$
						"labelMonitorPathHasErrors", null); //$NON-NLS-1$
				break;	
			case IStatus.ERROR:
				issues.add(new Status(IStatus.ERROR, "com.ibm.servicestation.connectivity.ecc", Messages.monitor_path_not_verified), //$NON-NLS-1$
						"labelMonitorPathNotVerified", null); //$NON-NLS-1$
				break;				
			default:
				break;
			}
			
		}
		
		// A running job reports its start time and the elapsed time since lastStarted. Otherwise a
		// finished run reports its completion time with OK, and a job that never finished reports
		// nothing.
		if (getState() == RUNNING) {	

			long now = System.currentTimeMillis();
			Duration d = new Duration(lastStarted, now);


			issues.add(new Health(sev, "connectivity", 0, //$NON-NLS-1$
					"Started: " + DateTimeFormat.Compact.format(lastStarted), //$NON-NLS-1$
					"labelStatusStarted", //$NON-NLS-1$
					StringHelper.strToArray(new String[] { DateTimeFormat.Compact
							.format(lastStarted) })));
			
			issues.add(new Health(sev, "connectivity", 0, //$NON-NLS-1$
					"Elapsed: " + DateTimeFormat.Compact.format(d), //$NON-NLS-1$
					"labelStatusElapsed", //$NON-NLS-1$
					StringHelper.strToArray(new String[] { DateTimeFormat.Compact
							.format(d) })));
			
		}
		else if (lastCompleted > 0) {
		
			issues.add(new Health(IStatus.OK, "connectivity", 0, //$NON-NLS-1$
					"Last verified: " + DateTimeFormat.Compact.format(lastCompleted),  //$NON-NLS-1$
					"labelStatusLastVerified",  //$NON-NLS-1$
					StringHelper.strToArray(new String[] { DateTimeFormat.Compact
							.format(lastCompleted) })));		
		}
		

	}

	/**
	 * Makes the job a member of the family named by its configuration object, so job manager calls
	 * that take a family, such as cancel or join, reach it.
	 */
	@Override
	public boolean belongsTo(Object family) {
		return this.config.equals(family);
	}

	/**
	 * Compares only severity and code, not messages or children. A null on either side counts as
	 * different, so a first run, with no earlier result, is always logged. Example: two OK results
	 * from different aliases compare equal.
	 */
	private boolean equals(IStatus s1, IStatus s2) {
		if ((s1 == null) || (s2 == null))
			return false;
		if ((s1.getSeverity() == s2.getSeverity()) 
				&& (s1.getCode() == s2.getCode()))
			return true;
		return false;
	}	
	
	public String getInitiator() {
		return (String) getProperty(JOB_INITIATOR_QN);
	}

	/**
	 * A missing initiator also counts as system-initiated.
	 */
	public boolean isSystemInitiated() {
		String initiator = getInitiator();
		return ((initiator == null) || "System".equals(initiator)); //$NON-NLS-1$
	}

	/**
	 * Clearing both timestamps keeps addHealthIssue silent about timing until the next run starts.
	 */
	public void open(Duration delay) {
		lastStarted = 0;
		lastCompleted = 0;
		reschedule(delay);
	}

	/**
	 * Job.schedule takes the delay in milliseconds.
	 */
	public void reschedule(Duration delay) {
		schedule(delay.getTime());
	}
	
	
	/**
	 * Builds one MultiStatus from the alias checks and the optional test transaction. A cancel
	 * becomes CANCEL_STATUS and any other exception becomes a single ERROR. The finally block
	 * always stamps lastCompleted.
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		IProgressMonitor progress = Progress.monitorFor(monitor);

		// State is reset before any work. addHealthIssue then sees the run as in progress, and
		// getLastRunAuditLogId cannot return the previous run's id.
		lastActivityLogRunEntry = null;
		lastStarted = System.currentTimeMillis();
		lastCompleted = 0;
		
		if (logger.isDebugEnabled()) {
			logger.debug("Connectivity monitor job started: " + this); //$NON-NLS-1$
		}

		// Total work is (7 + 8) * 500 = 7500, and each alias visited by verifyAliases reports 500.
		progress.beginTask(getName(), (SERVICE_ALIASES.length + SP_CONFIG_ALIASES.length) * WORK);
		IStatus status = Status.OK_STATUS;

		Profile profile = new Profile();
		
		try {
		
			profile.open();

			// Cancelling surfaces as OperationCanceledException, which the catch below turns into
			// CANCEL_STATUS.
			Progress.checkCanceled(progress);
			
			// A MultiStatus takes the highest severity of its children. One failed critical alias
			// makes the whole run ERROR, and a failed noncritical one makes it WARNING.
			MultiStatus results = new MultiStatus("com.ibm.servicestation.connectivity.ecc", IStatus.OK, Messages.ok, null); //$NON-NLS-1$
			
			
			
			String edge = Config.useEdge();                               
			logger.debug("Use Edge: " + edge, this); //$NON-NLS-1$ 
			// Only "NO", in any case, selects the plain path. Any other value tries the Edge
			// gateways first.
			if(edge.equalsIgnoreCase("NO")) {    //$NON-NLS-1$
			    results.addAll(verifyAliases(progress, SERVICE_ALIASES, false));
	            results.addAll(verifyAliases(progress, SP_CONFIG_ALIASES, true));
	            results.addAll(verifyAliases(progress, SP_GATEWAY_ALIASES, true));
			}
			
			else {
			    boolean edgeConnectionGood = false;
			    // Gateways are tried in order, and the first OK one stops further attempts; only
			    // its status is added. A null status, meaning no matching entry, counts as a
			    // failure like any non-OK result.
			    IStatus s1 = verifyAlias(EDGE_GATEWAY_ALIASES[0]);
			    if((s1 != null)  && (s1.getSeverity() == IStatus.OK) )
			    {  
                    // first connection is good, so add its status
			        edgeConnectionGood = true;
			        results.add(s1);
			    }
			    else 
			    {   // next connection
			        IStatus s2 = verifyAlias(EDGE_GATEWAY_ALIASES[1]);  
                    if((s2 != null)  && (s2.getSeverity() == IStatus.OK) )        
                    {
                        // second connection is good, so add its status
                        edgeConnectionGood = true;    
                        results.add(s2);
                    }
                    else 
                    {  // next connection
                        IStatus s3 = verifyAlias(EDGE_GATEWAY_ALIASES[2]);
                        if((s3 != null)  && (s3.getSeverity() == IStatus.OK) )        
                        {
                            // third connection is good, so add its status
                            edgeConnectionGood = true;  
                            results.add(s3);
                        }
                        else
                        {
                            // all connections failed so test with non Edge aliases 
                            if (s1 != null)
                            {
                                results.add(s1);
                                  
                            }
                            results.addAll(verifyAliases(progress, SERVICE_ALIASES, false));
                            results.addAll(verifyAliases(progress, SP_CONFIG_ALIASES, true));
                            results.addAll(verifyAliases(progress, SP_GATEWAY_ALIASES, true));
                        }
                    }
			    }
                
			        
			    // The migration runs once: the flag saved in connection.properties stops later
			    // runs from rewriting the connection settings. If saving the flag fails, the
			    // migration repeats on the next good run.
			    if (edgeConnectionGood) 
			    {
                  if(!readEdgeMigrationComplete()) 
                  {                                   
                    setTLS12(true);
                    writeEdgeMigrationComplete();
                  }
			    }                        
			    // Runs on every Edge-path run, whether or not a gateway answered.
			    setPlatformExtension();  
			    // The test transaction runs only when an entity id exists and a gateway answered.
			    // A failure adds an ERROR child, which makes the whole run ERROR.
			    if (null != EntityIdProvider.getEccEntityId())
			    { 
			      if(edgeConnectionGood) 
			      {
			       TransactionTest tr = new TransactionTest();                    
	                try {
	                    tr.testECCTransaction();
	                    logger.debug("Test ECC transaction successful"); //$NON-NLS-1$
	                    // Status messages in this class are a label key followed by its arguments,
	                    // joined with "||". This one has no arguments.
	                    results.add(new Status(IStatus.OK, "com.ibm.servicestation.connectivity.ecc", "labelMonitorTransactionSuccess||")); //$NON-NLS-1$ //$NON-NLS-2$
	                }
	                catch (ECCException e) {
	                    logger.error("Test ECC transaction failed"); //$NON-NLS-1$
	                    results.add(new Status(IStatus.ERROR, "com.ibm.servicestation.connectivity.ecc", "labelMonitorTransactionFailed||"+e, e)); //$NON-NLS-1$ //$NON-NLS-2$
	                }
			      }
			    }
			}
			

            
			status = results;
		} catch (OperationCanceledException e) {
			// For a system-initiated run, updateAuditLog drops this cancel status without writing
			// a record.
			logger.debug(NLS.bind(Messages.monitor_job_canceled, this));
			status = Status.CANCEL_STATUS;
		} catch (Exception e) {
			// Any partial results are discarded, and the run reports one ERROR carrying the
			// exception.
			logger.error(NLS.bind(Messages.monitor_unexpected_error, e), e);
			status = new Status(Status.ERROR, "com.ibm.servicestation.connectivity.ecc", //$NON-NLS-1$
					"labelMonitorUnexpectedError||"+e, e); //$NON-NLS-1$
		} finally {

			profile.close();
			progress.done();
			
			// Stamped in finally, so cancelled and failed runs also count as completed for
			// addHealthIssue.
			lastCompleted = System.currentTimeMillis();
		
		}
		
		// Don't write to audit log if:
		// 		System-initiated run and the results match the current results
		
		if (!isSystemInitiated() || !equals(getResult(), status)) { 
			// getResult() still holds the previous run's result at this point. A system run whose
			// severity and code match that result writes neither a trace nor an audit entry, and
			// lastActivityLogRunEntry stays null.
			updateTraceLog(status, profile);
			lastActivityLogRunEntry = updateAuditLog(status);			
		}

		
		
		return status;
	}

	/**
	 * Loads eccBase.properties and makes sure PLATFORM_EXTENSION_CLASS is set, keeping any
	 * existing value. It also removes PLATFORM_EXTENSION_CLASS_2 when present. It stores only when
	 * something changed, and a load failure skips everything. The finally block always attempts
	 * unlock, ignoring errors.
	 */
	private void setPlatformExtension() {
		
		logger.debug("Setting platform extension"); //$NON-NLS-1$			
		boolean loadFailed = false;
		Config config = new Config();
		try {
			config.load("eccBase.properties", true);                 //$NON-NLS-1$         
		}catch (ECCException e) {
			loadFailed = true;	
			logger.error("Loading eccBase.properties failed: " + e); //$NON-NLS-1$	
		}
		
		if (!loadFailed) {
			
			try {				
				boolean storeRequired = false;
				
				
				String s = config.getProperty(null, "PLATFORM_EXTENSION_CLASS"); //$NON-NLS-1$
				if (s == null) {
					config.setProperty("PLATFORM_EXTENSION_CLASS", "com.ibm.servicestation.connectivity.ecc.ECCPlatformExtension");   //$NON-NLS-1$ //$NON-NLS-2$
					storeRequired = true;
					logger.debug("PLATFORM_EXTENSION_CLASS property added"); //$NON-NLS-1$
				}
				else {
					logger.debug("PLATFORM_EXTENSION_CLASS property already set"); //$NON-NLS-1$
				}
				
	            String s1 = config.getProperty(null, "PLATFORM_EXTENSION_CLASS_2"); //$NON-NLS-1$
                if (s1 != null) {
                    config.removeProperty("PLATFORM_EXTENSION_CLASS_2");   //$NON-NLS-1$
                    storeRequired = true;
                    logger.debug("PLATFORM_EXTENSION_CLASS_2 removed"); //$NON-NLS-1$
                }
                else {
                    logger.debug("PLATFORM_EXTENSION_CLASS_2 property not defined"); //$NON-NLS-1$
                }
                
				if (storeRequired) 
					config.store(true);
				
			}catch (Exception e) {
				logger.error("Store eccConnect.properties failed: " + e);               //$NON-NLS-1$   
			}finally {
				try { config.unlock(); } catch (Exception e) { /* ignore */ }
			}	
			
			
		}	
	
	}
	
    /**
     * With true, writes SSL_PROTOCOL and PREFER_EDGE; with false, removes only SSL_PROTOCOL. After
     * the store it calls ConnectivitySecurityManager.prepareSSL. Errors are logged and not
     * returned, and unlock is attempted only in the catch.
     */
    private void setTLS12(boolean enable) {	    
        logger.debug("Setting TLS protocol: " + enable); //$NON-NLS-1$
        boolean loadFailed = false;
        Config config = new Config();
        
        try {
            config.load("eccConnect.properties", true); //$NON-NLS-1$
        } catch(ECCException e) {
            loadFailed = true;   
            logger.error("Loading eccConnect.properties failed: " + e); //$NON-NLS-1$
        }
        
        if (!loadFailed) {                    
            try {
              if(enable) {
                    config.setProperty("SSL_PROTOCOL", "TLSv1.2");  //$NON-NLS-1$  //$NON-NLS-2$
                    config.setProperty("PREFER_EDGE", "YES");  //$NON-NLS-1$  //$NON-NLS-2$
              } else {
                    config.removeProperty("SSL_PROTOCOL"); //$NON-NLS-1$
              }
              config.store(true);
              ConnectivitySecurityManager.prepareSSL();
            } catch (Exception e) {
                logger.error("Store eccConnect.properties failed: " + e); //$NON-NLS-1$               
                try { config.unlock(); } catch (Exception e1) { /* ignore */ }  
            }    
            
            
        }                   
    }
    
	/**
	 * Keeps the Edge migration flag in connection.properties under the plugin state location,
	 * creating an empty file first when needed. Existing properties are loaded and written back
	 * with the flag, so other keys survive. Returns true on success, and false when creating or
	 * rewriting the file fails.
	 */
	private boolean writeEdgeMigrationComplete() {     
        Properties props = new Properties();
        IPath path = Activator.getDefault().getStateLocation();        
        
        File config = new File(path + "/" + CONNECTION_PROP_FILE); //$NON-NLS-1$
        logger.debug("Connection config file: " + config); //$NON-NLS-1$
        if (! config.exists()) {          
           try {
             config.createNewFile();
             logger.debug("Created file: " + CONNECTION_PROP_FILE); //$NON-NLS-1$
           }catch (IOException e) {
             logger.error("Error creating file: " + e);  //$NON-NLS-1$              
             return false;
           }
        }
	          
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
          in = new FileInputStream(config);
          props.load(in);              
          in.close();

        
          props.setProperty(EDGE_MIGRATION_PROP, "true");  //$NON-NLS-1$
        
          out = new FileOutputStream(config);    
          props.store(out, null);      
          out.close();
        
          logger.debug("Stored Edge migration flag");  //$NON-NLS-1$    
          return true;
        }catch (IOException e) {
          logger.error("Error storing Edge migration: " + e); //$NON-NLS-1$             
        }finally {
           try {
             if (in != null)
                in.close();
           }catch (IOException e) {}      
           try {
             if (out != null)
               out.close();
           }catch (IOException e) {}                                                                
        }        
        return false;
   }    
	
	/**
	 * Returns false when the file is missing or unreadable, or when the key is absent. Only the
	 * value "true" counts, in any case: "TRUE" gives true and "yes" gives false.
	 */
	private boolean readEdgeMigrationComplete() { 
	    boolean migrationComplete = false;
	    IPath path = Activator.getDefault().getStateLocation(); 
	    
	    File config = new File(path + "/" + CONNECTION_PROP_FILE); //$NON-NLS-1$
        logger.debug("Connection config file: " + config); //$NON-NLS-1$	    
        if (config.exists()) {
            Properties properties;
            try (FileInputStream in = new FileInputStream(config)) {                                    
              properties = new Properties();               
              properties.load(in);
            
              String val = properties.getProperty(EDGE_MIGRATION_PROP);
              if ((val != null) && (val.equalsIgnoreCase("true"))) { //$NON-NLS-1$
               migrationComplete = true;
              }
            }catch (Exception e) {
                logger.error("Error getting migration complete status: " + e); //$NON-NLS-1$
            }
        }
        
        logger.debug("Edge migration status: " + migrationComplete);  //$NON-NLS-1$   
        return migrationComplete;
	}
	
	
	/**
	 * Job.cancel returns false when the job is currently running, which leads to the debug line.
	 * The initiator then set stays on the job for later runs until it is set again, so those runs
	 * count as user-initiated.
	 */
	public void runNow(String initiator) {		
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.monitor_run_initiated, initiator, 
					Integer.valueOf(getState())));
		}
		if (!cancel() && logger.isDebugEnabled()) { 
			logger.debug(NLS.bind(Messages.monitor_run_cancel_requested, this));
		}
		setInitiator(initiator);
		reschedule(new Duration());
	}

	public void setInitiator(String initiator) {
		setProperty(JOB_INITIATOR_QN, initiator);
	}

	/**
	 * Maps run severity to an audit record. Any severity other than OK, CANCEL or WARNING, INFO
	 * included, becomes an error record. Each child of a MultiStatus, or else the status itself,
	 * becomes a child record. Returns the audit log id, or null for a system-initiated cancel.
	 */
	private String updateAuditLog(IStatus status) {

		AuditLogRecord rec = null;
		
		switch (status.getSeverity()) {
		case IStatus.OK:
			rec = new AuditLogRecord(IStatus.OK,
			    "labelAuditConnectionCheckCompleteSuccess", //$NON-NLS-1$
			    new Object[] {getName() });
			break;
		case IStatus.CANCEL:
			if (isSystemInitiated()) {
				// Ignore cancels of system initiated runs
				return null;
			}
			rec = new AuditLogRecord(IStatus.CANCEL,
			    "labelAuditConnectionCheckCompleteCancel", //$NON-NLS-1$
			    new Object[] {getName() });
			break;
		case IStatus.WARNING:
			rec = new AuditLogRecord(IStatus.WARNING,
			    "labelAuditConnectionCheckCompletePartial", //$NON-NLS-1$
			    new Object[] {getName() });
			break;
		default:
			rec = new AuditLogRecord(IStatus.ERROR,
			    "labelAuditConnectionCheckCompleteErrors", //$NON-NLS-1$
			    new Object[] {getName() });
			break;			
		}
		
		if (status instanceof MultiStatus) {
			MultiStatus ms = (MultiStatus) status;
			for (IStatus kid : ms.getChildren()) {
				rec.addChild(new AuditLogRecord(kid));
			}
		} 
		else {
			rec.addChild(new AuditLogRecord(status));
		}

		return AuditLog.instance().log(rec);
	}

	/**
	 * OK and INFO go to info, WARNING and CANCEL to warn, and everything else to error.
	 */
	private void updateTraceLog(IStatus status, Profile profile) {
		String s = NLS.bind(Messages.monitor_job_complete, new Object[] { this, status, profile });
		switch (status.getSeverity()) {
		case IStatus.OK:
		case IStatus.INFO:
			logger.info(s);
			break;
		case IStatus.WARNING:
		case IStatus.CANCEL:
			logger.warn(s);
			break;
		default:
			logger.error(s);			
		}
	} 
	
	/**
	 * Only entries whose service destination matches the alias name, in any case, count. If
	 * several match, the last one decides; null means none matched or none came back. Example: an
	 * unverified Fix_Repository_1 entry with code 403 gives OK, while Edge_Gateway_1 with 403
	 * gives WARNING, since it disallows 403 and is not critical.
	 */
	private IStatus verifyAlias(final Alias alias) {
		
		IStatus status = null;

		try {
		
			DestinationEntry [] entries = ConnectivityService.verifyConnectivity(alias.getName(), true);
			
			if ((entries == null) || (entries.length == 0)) { 
				if (logger.isDebugEnabled()) {
					logger.debug(NLS.bind(Messages.monitor_no_entries, alias));
				}
			} 
			else {
				for (DestinationEntry entry : entries) {
					ConnectionInfoEntry cie = entry.getXCIE();
					
					if (cie.getXServiceDestination().equalsIgnoreCase(alias.getName())) {					
						if (logger.isDebugEnabled()) {
							logger.debug(NLS.bind(Messages.monitor_destination_entry, entry));
						}
						// A 403 response counts as reachable for aliases that allow it
						if (!entry.isXConnectionVerified() && ( ((entry.getXErrorCode() != 403)) || (!alias.getAllow403()))) {
						    String msg;
                            // A destination containing "Edge_" is renamed on the entry to a fixed
                            // support label and reported without its IP address. Other
                            // destinations include the IP.
                            if(cie.getXServiceDestination().contains("Edge_")) { //$NON-NLS-1$     
                                cie.setXServiceDestination("IBM_Support");  //$NON-NLS-1$            
                                msg= "labelMonitorConnectionFailedNoIP||" //$NON-NLS-1$
                                    + cie.getXServiceDestination() + "||" + cie.getXHostName() //$NON-NLS-1$
                                    + "||" + cie.getXPort(); //$NON-NLS-1$
                            }   
						    else{
	                            msg = "labelMonitorConnectionFailedIP||" //$NON-NLS-1$
	                                + cie.getXServiceDestination() + "||" + cie.getXHostName() //$NON-NLS-1$
	                                + "||" + cie.getXPort() + "||" + cie.getXIPAddress();  //$NON-NLS-1$  //$NON-NLS-2$
						    }
							if (alias.getCritical()) {
								status = new Status(IStatus.ERROR, "com.ibm.servicestation.connectivity.ecc", msg); //$NON-NLS-1$
							} else {
								status = new Status(IStatus.WARNING, "com.ibm.servicestation.connectivity.ecc", msg); //$NON-NLS-1$
							}							
						}
						else {
                            if(cie.getXServiceDestination().contains("Edge_")) {    //$NON-NLS-1$   
                                cie.setXServiceDestination("IBM_Support");             //$NON-NLS-1$  
                                status = new Status(IStatus.OK, "com.ibm.servicestation.connectivity.ecc", //$NON-NLS-1$
                                        "labelMonitorConnectionSuccessNoIP||"  //$NON-NLS-1$
                                                + cie.getXServiceDestination() + "||" + cie.getXHostName()    //$NON-NLS-1$
                                                + "||" + cie.getXPort()); //$NON-NLS-1$
                            }
                            else {
                                status = new Status(IStatus.OK, "com.ibm.servicestation.connectivity.ecc", //$NON-NLS-1$
                                        "labelMonitorConnectionSuccessIp||"  //$NON-NLS-1$
                                        + cie.getXServiceDestination() + "||" + cie.getXHostName()  //$NON-NLS-1$
                                        + "||" + cie.getXPort() + "||" + cie.getXIPAddress()); //$NON-NLS-1$  //$NON-NLS-2$
                            }
						}		
					}
				}
			}

		} 
		catch (Exception e) {
			// Any exception gives ERROR whatever the alias's critical flag, and the stack trace is
			// logged only when debug is on.
			if (logger.isDebugEnabled()) {
				logger.error(NLS.bind(Messages.monitor_unexpected_error, e), e);
			}
			status = new Status(Status.ERROR, "com.ibm.servicestation.connectivity.ecc", "labelMonitorConnectionFailed||"+alias.getName(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return status;
	}

	/**
	 * Null statuses are skipped. With exitOnFirstSuccess, the first OK result replaces everything
	 * gathered so far and returns at once; the aliases after it are not checked and report no
	 * progress. Example: SP_Config_1 WARNING then SP_Config_2 OK yields only the OK status.
	 */
	private MultiStatus verifyAliases(IProgressMonitor progress, Alias [] aliases, boolean exitOnFirstSuccess) 
			throws IOException, OperationCanceledException {		
		MultiStatus results = new MultiStatus("com.ibm.servicestation.connectivity.ecc", IStatus.OK, Messages.ok, null); //$NON-NLS-1$
		for (Alias alias : aliases) {
			Progress.checkCanceled(progress);
			try {

			IStatus status = verifyAlias(alias);
			
			if (status == null) {
		
				continue;
			
			}				
			else if (exitOnFirstSuccess && status.isOK())
			{
				results = new MultiStatus("com.ibm.servicestation.connectivity.ecc", IStatus.OK, Messages.ok, null);   // Discard failures on other aliases //$NON-NLS-1$
				results.add(status);
				return results;
			} 
			else {
				results.add(status);
			}
			} finally {
				// Progress is reported in finally, so aliases that fail, throw or return null
				// still advance the monitor.
				progress.worked(WORK);
			}
			
		}
		
		return results;
	}
	
	public String getLastRunAuditLogId() {
		return lastActivityLogRunEntry;
	}

}
