/*
 * Launches a separate Equinox JVM in target/start-it and talks to it through the console on its
 * standard input and output. A reader thread copies the output of the process into a shared
 * buffer. command writes one line, then polls the buffer from the length it had before writing
 * until a regular expression matches, and fails after the timeout. The ECC folder is reset before
 * the run and again after it, while a LocalServer answers the ECC aliases.
 */
package com.ibm.servicestation.connectivity.ecc;

import static com.ibm.servicestation.connectivity.ecc.EccTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.servicestation.utils.FileHelper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The README's start command, driven at its console: the bundle and its components come up, the
 * connectivity path set by a File Install file is checked on the Edge path, and a restart brings
 * it all back.
 */
class StartIT {

    /**
     * A StringBuffer, because the reader thread appends while the test thread reads.
     */
    private final StringBuffer out = new StringBuffer();
    private OutputStream console;

    private String command(String line, String expected) throws Exception {
        // Only output written after this point is searched, so an earlier prompt can't match.
        int from = out.length();
        console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        console.flush();
        return await(from, expected, 60);
    }

    private String await(int from, String expected, int seconds) throws Exception {
        Pattern p = Pattern.compile(expected, Pattern.DOTALL);
        // It polls every 100 ms, so seconds times 10 tries: 600 tries for 60 seconds.
        for (int i = 0; i < seconds * 10; i++) {
            String s = out.substring(from);
            if (p.matcher(s).find()) {
                return s;
            }
            Thread.sleep(100);
        }
        // fail always throws; its generic return type just lets it end the method.
        return fail("no " + expected + " in:\n" + out.substring(from));
    }

    @Test
    void theBundleStartsChecksItsPathAndComesBackAfterARestart() throws Exception {
        resetEcc();
        File dir = new File("target/start-it");
        FileHelper.remove(dir);
        File load = new File(dir, "load");
        load.mkdirs();
        FileHelper.copy(new File(dir, "configuration/config.ini"), new File("target/runtime/configuration/config.ini"));
        try (LocalServer server = new LocalServer()) {
            server.aliases();
            // The File Install load folder receives the .config file of the PID, which sets the
            // path type to direct.
            Files.writeString(new File(load, PID + ".config").toPath(), "path.type=\"direct\"\n");
            Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                    new File("target/runtime/plugins/org.eclipse.osgi.jar").getAbsolutePath(), "-configuration", "configuration",
                    "-data", "data", "-console").directory(dir).redirectErrorStream(true).start();
            try {
                console = java.getOutputStream();
                InputStream in = java.getInputStream();
                // Reads one character at a time, so a prompt with no newline, such as g!, shows up
                // at once; a read error is appended to the output instead.
                new Thread(() -> {
                    try {
                        for (int c; (c = in.read()) != -1;) {
                            out.append((char) c);
                        }
                    } catch (Exception e) {
                        out.append(e);
                    }
                }).start();
                await(0, "g! ", 60);

                // The bundle must be Active at start level 4.
                command("lb ecc", "\\|Active +\\| +4\\|ECC connectivity");
                StringBuilder components = new StringBuilder();
                for (String c : new String[] { "ecc.ConnectivityConfiguration", "ecc.BackupProvider", "ecc.EntityIdProvider",
                        "ecc.LogDownloadProvider", "control.Control" }) {
                    // Each component becomes a lookahead, so all five must be listed as ACTIVE, in
                    // any order.
                    components.append("(?=.*").append(c).append(" in bundle [^\\n]*\\n *Id: \\d+, State:ACTIVE)");
                }
                command("scr:list", "^" + components);
                command("help eccverify", "---ECC connectivity---\n\teccverify");

                // The path of the File Install file is in place once eccedge can read it.
                for (int i = 0; !command("eccedge view", "Use Edge: YES|Error setting edge").contains("Use Edge: YES"); i++) {
                    assertTrue(i < 30);
                    Thread.sleep(1000);
                }
                // Gogo keeps the health service in the svc variable for the next command.
                command("svc = $.context getService ($.context getServiceReference com.ibm.servicestation.health.IHealthProvider)", "g! ");
                String result = command("(($svc testConnectivity admin) results) toString", "Status \\w+: .*children=\\[.*\\]");
                assertTrue(result.contains("labelMonitorConnectionSuccessNoIP||IBM_Support||127.0.0.1"), result);
                assertTrue(result.contains("labelMonitorTransactionSuccess||"), result);
                // The test transaction is posted to an alias that answers 200, with no proxy
                // header.
                assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /200 null updateIds=ptf/2.0.0.0-STG-SSTN-TEST")));
                assertEquals("TLSv1.2", get("eccConnect.properties", "SSL_PROTOCOL"));
                assertTrue(Files.readString(new File(dir, "data/.metadata/.plugins/" + PID + "/connection.properties").toPath())
                        .contains("EDGE_MIGRATION_COMPLETE=true"));

                // eccfspenv test sets the environment and announces a restart of the framework.
                command("eccfspenv test", "RESTART IN 20 SECONDS");
                int from = out.length();
                // Allows up to 90 seconds for the banner and prompt of the restarted shell.
                await(from, "Welcome to Apache Felix Gogo.*g! ", 90);
                // The first commands after a restart may still reach the stopped framework's shell.
                for (int i = 0; !command("lb ecc", "\\|Active +\\| +4\\|ECC connectivity|gosh: |gogo: ").contains("|Active"); i++) {
                    assertTrue(i < 5);
                }
                command("eccfspenv view", "Fsp environment: test");
            } finally {
                // Runs even when an assertion fails, so the framework process is stopped and the
                // ECC folder is laid anew.
                java.destroy();
                resetEcc();
            }
        }
    }
}
