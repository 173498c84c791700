/*
 * Tests BackupProvider's backup and restore against a freshly reset ECC folder, with an
 * EntityIdProvider registered as the IEntityIdProvider service. Each test records into one zip,
 * then drives prepare followed by commit or rollback, or calls commit alone, and checks the
 * property files, the stored proxy password and the temporary restore folder.
 */
package com.ibm.servicestation.connectivity.ecc;

import static com.ibm.servicestation.connectivity.ecc.EccTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ecc.common.DefaultPlatformExtension;
import com.ibm.servicestation.connectivity.IEntityIdProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

class BackupProviderTest {

    /**
     * Overwritten by each record call and opened again by the tests that restore from it.
     */
    private static final File BACKUP = new File("target/ecc-backup.zip");

    private final EntityIdProvider entityIds = new EntityIdProvider();
    private final BackupProvider backup = new BackupProvider();
    private ServiceRegistration<IEntityIdProvider> registration;
    private File ecc;

    @BeforeEach
    void activate() throws Exception {
        ecc = resetEcc();
        entityIds.activate(componentContext());
        // Registered anew before each test because afterwards it is unregistered, and one test
        // unregisters it partway through.
        registration = context.registerService(IEntityIdProvider.class, entityIds, null);
        backup.activate(componentContext("service.id", 7L));
    }

    @AfterEach
    void deactivate() {
        registration.unregister();
    }

    private File record() throws Exception {
        // The try-with-resources closes the zip even when record throws, so BACKUP can still be
        // opened after a failed record.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(BACKUP))) {
            backup.record(out);
        }
        return BACKUP;
    }

    @Test
    void recordWritesTheEccFilesAndTheEntityId() throws Exception {
        // Read before recording because the entity.id entry must hold exactly this id.
        String id = entityIds.getEntityId();
        // An extra file in the ECC folder must also appear in the backup, under backup/ecc/.
        new File(ecc, "tsa123").createNewFile();
        try (ZipFile zip = new ZipFile(record())) {
            // Sorted so the check does not depend on the order in which entries were written.
            List<String> names = Collections.list(zip.entries()).stream().map(e -> e.getName()).sorted().collect(Collectors.toList());
            assertEquals(List.of("backup/ecc/eccBase.properties", "backup/ecc/eccConnect.properties", "backup/ecc/eccReq",
                    "backup/ecc/entity.id", "backup/ecc/tsa123"), names);
            assertEquals(id, new String(zip.getInputStream(zip.getEntry("backup/ecc/entity.id")).readAllBytes()));
        }
    }

    @Test
    void commitRestoresTheFilesMovesToEdgeAndMigratesThePassword() throws Exception {
        String id = entityIds.getEntityId();
        set("eccConnect.properties", "PREFER_EDGE", "NO");
        File zip = record();

        // Deleting the id before the restore means the later match with id can only come from the
        // backup.
        entityIds.deleteEntityId();
        // Stored after recording, so the password is not in the zip; commit must move it from the
        // default platform extension to ECCPlatformExtension, and the checks below expect it gone
        // from the default one.
        new DefaultPlatformExtension().storeSecurely("secret", ConnectivityPath.PROXY_PWD_HANDLE);
        try (ZipFile z = new ZipFile(zip)) {
            backup.prepare(z);
        }
        backup.commit();

        assertEquals(id, get("eccReq", "entityId"));
        assertEquals("YES", get("eccConnect.properties", "PREFER_EDGE"));
        assertEquals("TLSv1.2", get("eccConnect.properties", "SSL_PROTOCOL"));
        assertEquals("INDIRECT", get("eccConnect.properties", "DEFAULT_DATAURI_TYPE"));
        assertTrue(get("eccConnect.properties", "_IBM.SP_LOCATION_URL").endsWith("serviceProviderNetV2.gzip"));
        assertEquals(ECCPlatformExtension.class.getName(), get("eccBase.properties", "PLATFORM_EXTENSION_CLASS"));
        assertEquals("secret", new ECCPlatformExtension().retrieveSecurely(ConnectivityPath.PROXY_PWD_HANDLE));
        assertNull(new DefaultPlatformExtension().retrieveSecurely(ConnectivityPath.PROXY_PWD_HANDLE));
        // Prepare stages files in the ecc_restore folder under the temporary directory, and commit
        // must remove it.
        assertFalse(new File(System.getProperty("java.io.tmpdir"), "ecc_restore").exists());
    }

    @Test
    void commitMovesToEdgeWhenPreferEdgeIsMissing() throws Exception {
        set("eccConnect.properties", "PREFER_EDGE", null);
        set("eccBase.properties", "PLATFORM_EXTENSION_CLASS", null);
        // Commit runs with no prepare before it and must still add the entries that are missing.
        backup.commit();
        assertEquals("YES", get("eccConnect.properties", "PREFER_EDGE"));
        assertEquals(ECCPlatformExtension.class.getName(), get("eccBase.properties", "PLATFORM_EXTENSION_CLASS"));
    }

    @Test
    void recordAndPrepareFailWithoutTheEntityIdService() throws Exception {
        // Unregistered inside the try so the finally block registers it again for the AfterEach
        // unregister.
        registration.unregister();
        try {
            assertThrows(Exception.class, this::record);
            try (ZipFile z = new ZipFile(BACKUP)) {
                // Prepare reports the missing service through an error status instead of throwing.
                assertEquals(IStatus.ERROR, backup.prepare(z).getSeverity());
            }
        } finally {
            registration = context.registerService(IEntityIdProvider.class, entityIds, null);
        }
    }

    @Test
    void rollbackLeavesTheEccFolderAsItIs() throws Exception {
        String id = entityIds.getEntityId();
        File zip = record();
        entityIds.deleteEntityId();
        // Read after prepare's effects could occur, to prove that neither prepare nor rollback
        // changes the file.
        byte[] connect = Files.readAllBytes(new File(ecc, "eccConnect.properties").toPath());
        try (ZipFile z = new ZipFile(zip)) {
            backup.prepare(z);
        }
        // Shows prepare staged the backup in the temporary folder and not in the ECC folder.
        assertTrue(new File(System.getProperty("java.io.tmpdir"), "ecc_restore/eccReq").exists());
        backup.rollback();
        // After rollback the entity id is still not the backed-up one, null included.
        assertNotEquals(id, get("eccReq", "entityId"));
        assertArrayEquals(connect, Files.readAllBytes(new File(ecc, "eccConnect.properties").toPath()));
        assertFalse(new File(System.getProperty("java.io.tmpdir"), "ecc_restore").exists());
    }
}
