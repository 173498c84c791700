/*
 * Backs up and restores the ECC workspace files through a zip archive, as an OSGi component. On
 * backup, record exports files from the ecc dir whose names start with "ecc" or "tsa" under
 * backup/ecc, then appends an entity id entry taken from the IEntityIdProvider service. Restore
 * has two phases: prepare stages the backup/ecc entries in a temp dir, then either commit copies
 * them into the ecc dir, rewrites the connection and base properties and migrates the proxy
 * password, or rollback just discards the staged files. The tempDir field carries state from
 * prepare to commit or rollback, and those four phase methods are synchronized on the instance.
 */
package com.ibm.servicestation.connectivity.ecc;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.DefaultPlatformExtension;
import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.connectivity.IEntityIdProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.FileExporter;
import com.ibm.servicestation.utils.FileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * OSGi service to backup/restore of ECC.
 */
public class BackupProvider implements IBackupProvider {

    static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
            "(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Prepare selects entries by a plain prefix match on this string, so the entity id entry below
     * also matches and is staged with the other files.
     */
    private static final String ECC_BACKUP_PATH = "backup/ecc"; //$NON-NLS-1$

    private static final String ENTITY_ID_FILE = ECC_BACKUP_PATH + "/entity.id"; //$NON-NLS-1$

    /**
     * Is the service alive?
     */
    private boolean alive;

    /**
     * Read from the component properties at activation and shown only by toString.
     */
    private Long serviceId;

    // Temporals.
    private File tempDir;

    /**
     * Called by the component runtime; the standard "service.id" property holds a Long, which is
     * why the cast works.
     */
    protected void activate(ComponentContext ctx) {
        this.alive = true;

        Dictionary<?, ?> props = ctx.getProperties();
        this.serviceId = (Long) props.get("service.id"); //$NON-NLS-1$

        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_activate, this, props));
        }
    }

    /**
     * Throws IllegalStateException before activate has run or after deactivate has cleared the
     * flag.
     */
    protected final void checkAlive() {
        if (!this.alive) {
            throw new IllegalStateException(NLS.bind(Messages.no_service, this));
        }
    }

    /**
     * Second restore phase, run after prepare. Any exception is logged and skips the remaining
     * steps, and no status is returned, so a failure shows only in the log.
     */
    public synchronized void commit() {
        String EDGE_PROD_CONFIG_FILE = "https://support.example/eccedge/gateway/services/projects/ecc/serviceProviderNetV2.gzip";
        String SP_URL_PROPERTY = "_IBM.SP_LOCATION_URL";
        String SP_INIT_PROPERTY = "_IBM.SP_UPDATE_INIT";

        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_commit_begin);
        }

        try {
            if (this.tempDir != null) {
                // Copy from the temp dir to the ecc.dir.
                copy(Activator.getEccDir(), this.tempDir);
            }

            // Refresh with new info.
            EntityIdProvider.refreshSystemInfo();

            // A missing PREFER_EDGE counts as not YES, because equalsIgnoreCase on null returns
            // false, so the Edge properties are then written.
            Config eccConnectConfig = new Config();
            eccConnectConfig.load("eccConnect.properties", true);
            String prefer_edge = eccConnectConfig.getProperty("PREFER_EDGE");
            if (!"YES".equalsIgnoreCase(prefer_edge)) {
                logger.warn("ECC configuration is NOT using Edge. Set all properties");

                eccConnectConfig.setProperty("PREFER_EDGE", "YES");
                eccConnectConfig.setProperty("SSL_PROTOCOL", "TLSv1.2");

                eccConnectConfig.setProperty("DEFAULT_DATAURI_TYPE", "INDIRECT");
                eccConnectConfig.setProperty(SP_URL_PROPERTY, EDGE_PROD_CONFIG_FILE);
                eccConnectConfig.setProperty(SP_INIT_PROPERTY, "NO");
            } else {
                logger.warn("ECC configuration IS using Edge. No changes needed");
            }

            // The store runs in both branches, so the file is rewritten even when nothing changed.
            eccConnectConfig.store(true);

            Config eccBaseConfig = new Config();
            eccBaseConfig.load("eccBase.properties", true);
            // Always points the base config at ECCPlatformExtension, the same class
            // migrateProxyPassword writes the password into.
            eccBaseConfig.setProperty("PLATFORM_EXTENSION_CLASS", "com.ibm.servicestation.connectivity.ecc.ECCPlatformExtension");
            eccBaseConfig.store(true);

            // migrate proxy login
            migrateProxyPassword();

        } catch (Exception e) {
            logger.error(NLS.bind(Messages.restore_commit_error, e), e);

        } finally {

            // The staged files are removed even when commit failed, but the tempDir field keeps
            // its path.
            if (this.tempDir != null) {
                // We no longer need the temporal dir.
                remove(this.tempDir);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_commit_end);
        }
    }

    /**
     * Flat copy of the direct children of sourceDir; listFiles returns null for a missing dir, and
     * then nothing is copied. A failure on one file is logged and does not stop the rest, so 3
     * files with 1 failure log a count of 2.
     */
    private void copy(File targetDir, File sourceDir) {
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.backup_copy_dir_begin, targetDir, sourceDir));
        }

        int ncopied = 0;

        File[] sources = sourceDir.listFiles();
        if (sources != null) {
            for (File source : sources) {
                // Only the last segment is kept, so each target has the same name as its source
                // file.
                String name = new Path(source.getAbsolutePath()).lastSegment();
                File target = new File(targetDir, name);

                if (logger.isDebugEnabled()) {
                    logger.debug(NLS.bind(Messages.backup_copy_dir_file, target, source));
                }

                try {
                    FileHelper.copy(target, source);

                    ncopied++;

                } catch (Exception e) {
                    logger.error(NLS.bind(Messages.backup_copy_dir_file_error, target, e), e);
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.backup_copy_dir_end, targetDir, Integer.valueOf(ncopied)));
        }

    }

    /**
     * Writes one zip entry's bytes into localFile; a directory on either side is rejected, and the
     * error is logged, not thrown.
     */
    private void copy(File localFile, ZipFile zip, ZipEntry entry) {
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.backup_copy_local_begin, localFile, entry));
        }

        BufferedInputStream bis = null;

        try {
            if (entry.isDirectory()) throw new UnsupportedOperationException("Zip directories not supported");

            if (localFile.isDirectory()) throw new UnsupportedOperationException("Local FS directories not supported");

            bis = new BufferedInputStream(zip.getInputStream(entry));

            FileHelper.copy(localFile, bis);

        } catch (Exception e) {
            logger.error(NLS.bind(Messages.backup_copy_local_error, localFile, e), e);

        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
        }

        // Whether localFile exists is the only success signal this method gives.
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.backup_copy_local_end, localFile, Boolean.valueOf(localFile.exists())));
        }

    }

    protected void deactivate(ComponentContext ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_deactivate, this));
        }

        // After this, checkAlive throws.
        this.alive = false;
    }

    /**
     * First phase of a restore. It reads the backed-up entity id and stages the ECC entries in the
     * temp dir. It returns an ERROR status when staging fails; a missing entity id only warns.
     */
    public synchronized IStatus prepare(ZipFile zip) {
        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_prepare_begin);
        }

        // Only a failure in the staging block below turns this into ERROR; problems reading the
        // entity id are just logged.
        IStatus status = Status.OK_STATUS;

        // ----------
        // Entity Id
        // ----------
        String toId = null;
        try {
            toId = recoverEntityId(zip);
        } catch (FileNotFoundException e) {
            logger.warn(NLS.bind(Messages.restore_entity_id_file_not_found, ENTITY_ID_FILE), e);
        } catch (Exception e) {
            logger.error(NLS.bind(Messages.restore_prepare_error, e));
        }

        // The tracker is opened for this call only and closed in finally. With no provider
        // registered, getService returns null, and the resulting exception is reported as an ERROR
        // status.
        ServiceTracker<IEntityIdProvider, IEntityIdProvider> st = new ServiceTracker<IEntityIdProvider, IEntityIdProvider>(Activator.context, IEntityIdProvider.class.getName(), null);
        st.open();
        IEntityIdProvider eProvider = st.getService();

        try {

            // Both ids are only logged here; no comparison is made between them.
            String fromId = eProvider.getEntityId();

            if (logger.isDebugEnabled()) {
                logger.debug(NLS.bind(Messages.restore_prepare_to, toId, fromId));
            }

            // The path is fixed, so files left by an earlier restore are removed before staging,
            // keeping them out of this restore.
            this.tempDir = getTempDir();
            if (this.tempDir.exists()) {
                remove(this.tempDir);
            }

            // Copy the ECC backup entries to the temp dir.
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String en = entry.getName();

                if (en.startsWith(ECC_BACKUP_PATH)) {
                    // Nested paths are flattened: backup/ecc/sub/x.properties lands as
                    // tempDir/x.properties, and a later entry with the same name overwrites an
                    // earlier one.
                    String fn = (new Path(en)).lastSegment();

                    File target = new File(this.tempDir, fn);

                    copy(target, zip, entry);
                }
            }

        } catch (Exception e) {
            logger.error(NLS.bind(Messages.restore_prepare_error, e));
            status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, NLS.bind(Messages.restore_prepare_error, e), e);

        } finally {
            st.close();
        }

        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_prepare_end);
        }

        return status;
    }

    /**
     * A fixed name under java.io.tmpdir, so prepare and a later restore compute the same path.
     */
    private static File getTempDir() {
        String root = System.getProperty("java.io.tmpdir");

        IPath p = new Path(root).append("ecc_restore");

        return p.toFile();
    }

    /**
     * Writes the ecc dir files whose names start with "ecc" or "tsa" under backup/ecc, then the
     * entity id entry. Exceptions are logged, then passed to the caller.
     */
    public synchronized void record(ZipOutputStream out) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Messages.backup_record_begin);
        }

        try {
            File root = Activator.getEccDir();

            // Export the ecc and tsa files.
            FileExporter fx = new FileExporter(out, ECC_BACKUP_PATH, root.getPath(), false) {
                // Files failing the name prefix test are rejected before the base filter is
                // consulted.
                @Override
                public boolean accept(File file) {
                    String name = file.getName();
                    if (!(name.startsWith("ecc") || name.startsWith("tsa"))) { //$NON-NLS-1$ //$NON-NLS-2$
                        // Skip.
                        return false;
                    }

                    return super.accept(file);
                }
            };

            fx.export(root);

            // The id entry is written after the files, in the same archive stream.
            recordEntityId(out);

        } catch (Exception e) {
            // Logged here and rethrown, so the caller still sees the backup failure.
            logger.error(NLS.bind(Messages.backup_record_error, e));
            throw e;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(Messages.backup_record_end);
        }
    }

    /**
     * Looks up the current entity id and writes it as backup/ecc/entity.id.
     */
    private void recordEntityId(ZipOutputStream zip) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Messages.backup_record_entity_id_begin);
        }

        ServiceTracker<IEntityIdProvider, IEntityIdProvider> st = new ServiceTracker<IEntityIdProvider, IEntityIdProvider>(Activator.context, IEntityIdProvider.class.getName(), null);
        st.open();
        IEntityIdProvider eProvider = st.getService();

        String id;
        try {
            id = eProvider.getEntityId();
        } finally {
            st.close();
        }

        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.backup_record_entity_id, id));
        }

        try {
            // We wrap our str into a zip entry.
            // If string is null we won't have the entry making the add a non
            // operation.
            if (id == null) {
                // A null id lands in the catch below and is logged at debug level only, so the
                // archive has no id entry and a later prepare takes the FileNotFoundException
                // path.
                throw new NullPointerException(Messages.restore_entity_id_null);
            }

            ZipEntry entry = new ZipEntry(ENTITY_ID_FILE);
            zip.putNextEntry(entry);
            try {
                // getBytes uses the platform default charset, the same one the InputStreamReader
                // in recoverEntityId uses when reading.
                zip.write(id.getBytes());

            } finally {
                try {
                    // The entry is closed even when the write failed, so the stream can accept the
                    // next entry.
                    zip.closeEntry();

                } catch (IOException e) {
                }
            }

        } catch (Exception e) {
            logger.debug(NLS.bind(Messages.backup_record_entity_id_error, e), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(Messages.backup_record_entity_id_end);
        }
    }

    /**
     * Returns only the first line of the entry; an empty entry yields null from readLine. A
     * missing entry raises FileNotFoundException, which prepare only warns about.
     */
    private String recoverEntityId(ZipFile zip) throws Exception {
        // Find the file.
        ZipEntry entry = zip.getEntry(ENTITY_ID_FILE);
        if (entry == null) {
            throw new FileNotFoundException(ENTITY_ID_FILE);
        }
        BufferedReader bis = null;
        try {
            bis = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
            return bis.readLine();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Moves the stored proxy password from the DefaultPlatformExtension store to the
     * ECCPlatformExtension store under the same handle.
     */
    private void migrateProxyPassword() throws Exception {
        // DPE
        DefaultPlatformExtension dpe = new DefaultPlatformExtension();
        // ECC
        ECCPlatformExtension epe = new ECCPlatformExtension();

        try {
            // check that DPE has proxy login password stored
            String pwd = dpe.retrieveSecurely("ECC_PASSWORD_HANDLE");
            // The delete comes after the store inside one try, so a failing store leaves the
            // password in its old place.
            if (pwd != null) {
                // store it in ECC
                epe.storeSecurely(pwd, "ECC_PASSWORD_HANDLE");
                // delete it in DPE
                dpe.deleteSecurely("ECC_PASSWORD_HANDLE");
            }
        } catch (Exception e) {
            // A failure here is logged at debug level and not thrown, so commit carries on.
            logger.debug("Unable to retrieve proxy password from DPE: " + e);
        }
    }

    /**
     * Logs the path, then deletes it through FileHelper.
     */
    private void remove(File dir) {
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.restore_remove_dir, dir));
        }

        FileHelper.remove(dir);
    }

    /**
     * Needs no undo of the ecc dir, because only commit copies staged files into it; a null
     * tempDir means prepare never ran, so there is nothing to discard.
     */
    public synchronized void rollback() {
        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_rollback_begin);
        }

        if (this.tempDir != null) {
            remove(this.tempDir);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_rollback_end);
        }
    }

    /**
     * Shows the alive flag and service id; the log messages bind this instance through it.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("EccBackupProvider [alive="); //$NON-NLS-1$
        builder.append(this.alive);
        builder.append(", serviceId="); //$NON-NLS-1$
        builder.append(this.serviceId);
        builder.append("]"); //$NON-NLS-1$
        return builder.toString();
    }

}
