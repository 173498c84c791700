/*
 * Checks that LogDownloadProvider refuses to download before activation. Once activated, it zips
 * the ECC properties files and the logs folder under logs/ecc, leaving some of the numbered trace
 * logs out.
 */
package com.ibm.servicestation.connectivity.ecc;

import static com.ibm.servicestation.connectivity.ecc.EccTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class LogDownloadProviderTest {

    @Test
    void downloadAddsTheEccFilesAndLogsButNotTheRolloverLogs() throws Exception {
        File ecc = resetEcc();
        File logs = Activator.getEccLogsDir();
        logs.mkdirs();
        // Of these five, trace.2.log and trace.9.log are expected to be left out, while
        // trace.1.log and trace.10.log stay.
        for (String name : new String[] { "trace.log", "trace.1.log", "trace.2.log", "trace.9.log", "trace.10.log" }) {
            new File(logs, name).createNewFile();
        }
        LogDownloadProvider provider = new LogDownloadProvider();
        assertThrows(IllegalStateException.class, () -> provider.download(new ZipOutputStream(new ByteArrayOutputStream())));
        // service.id is given as a Long, the type the framework uses for it.
        provider.activate(componentContext("service.id", 9L));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream finishes the last entry, so every entry can be read back.
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            provider.download(zos);
        }
        List<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        // Sorting makes the comparison independent of the order in which the provider writes
        // entries.
        names.sort(null);
        assertEquals(List.of("logs/ecc/eccBase.properties", "logs/ecc/eccConnect.properties", "logs/ecc/logs/trace.1.log",
                "logs/ecc/logs/trace.10.log", "logs/ecc/logs/trace.log", "logs/ecc/serviceProvider.properties"), names);
        // The download leaves the bin folder of the ECC folder in place.
        assertTrue(new File(ecc, "bin").isDirectory());
    }
}
