/*
 * Holds the localized text for this bundle's log and status messages. Eclipse NLS binds each
 * public static String field to the key of the same name in the messages properties bundle, so
 * renaming a field means renaming its key as well. The static initializer loads the bundle the
 * first time the class is used, and reloadMessages repeats that binding on demand.
 */
package com.ibm.servicestation.connectivity.ecc;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    static final String COPYRIGHT = "Example Corp Confidential\n" + 
                    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
                    "(C) Copyright Example Corp. 2011, 2022";
	/**
	 * Base name of the properties bundle that NLS loads; locale variants use the usual suffix
	 * added to this name.
	 */
	private static final String BUNDLE_NAME = "com.ibm.servicestation.connectivity.ecc.messages"; //$NON-NLS-1$
	public static String IBM;

	/* Common messages */
	public static String no_service;
	public static String plugin_starting;
	public static String plugin_started;
	public static String plugin_stopping;
	public static String plugin_stopped;
	public static String plugin_stop_error;
	public static String service_updated;
	/**
	 * EntityIdProvider binds these with the component as the first argument, and
	 * LogDownloadProvider passes its properties as a second argument as well, so the text may use
	 * {0} and {1}.
	 */
	public static String service_activate;
	public static String service_deactivate;
	public static String ok;
	public static String jobAlreadyRunning;
	
	/* Health */
	public static String health_ok;
	public static String health_unknown;
	public static String health_unknown_path_type;
	public static String health_no_connectivity_path;
	public static String health_connectivity_not_configured;
	public static String health_hostname;
	public static String health_proxy_server;
	public static String health_direct_connection;
	public static String health_proxy_connection;
	public static String health_auth_proxy_connection;

	/* Log download */
	public static String log_download_begin;
	/**
	 * These two are logged as they are, without NLS.bind, so any placeholder in them would print
	 * literally.
	 */
	public static String log_download_end;

	/* Restore */
	public static String restore_prepare_begin;
	public static String restore_prepare_error;
	public static String restore_prepare_end;
	public static String restore_commit_begin;
	public static String restore_commit_error;
	public static String restore_commit_end;
	public static String restore_rollback_begin;
	public static String restore_rollback_error;
	public static String restore_rollback_end;
	public static String restore_not_needed;
	public static String restore_entity_id_file_not_found;
	public static String restore_entity_id_null;
	public static String restore_prepare_to;
	public static String restore_remove_dir;

	/* Backup */
	public static String backup_record_begin;
	public static String backup_record_error;
	public static String backup_record_end;
	public static String backup_record_entity_id_begin;
	public static String backup_record_entity_id;
	public static String backup_record_entity_id_error;
	public static String backup_record_entity_id_end;
	public static String backup_copy_local_begin;
	public static String backup_copy_local_error;
	public static String backup_copy_local_end;
	public static String backup_copy_dir_begin;
	public static String backup_copy_dir_end;
	public static String backup_copy_dir_file;
	public static String backup_copy_dir_file_error;

	/* Monitor */
	public static String monitor_job_canceled;
	public static String monitor_job_complete;
	public static String monitor_unexpected_error;
	public static String monitor_path_verified;
	public static String monitor_path_not_verified;
	public static String monitor_path_has_errors;
	public static String monitor_destination_entry;
	public static String monitor_no_entries;
	public static String monitor_run_initiated;
	public static String monitor_run_cancel_requested;
	public static String monitor_transaction_failed;
	public static String monitor_transaction_success;

	static {
		// initialize resource bundles
		reloadMessages();
	}

	/**
	 * Rebinds every field from BUNDLE_NAME. A field with no matching key gets an NLS
	 * missing-message text rather than staying null.
	 */
	public static void reloadMessages() {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
