package com.ibm.servicestation.backup;

import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;

/**
 * A part's share of the appliance backup. A restore is prepare, then commit or rollback.
 */
public interface IBackupProvider {

    void record(ZipOutputStream out) throws Exception;

    IStatus prepare(ZipFile zip);

    void commit();

    void rollback();
}
