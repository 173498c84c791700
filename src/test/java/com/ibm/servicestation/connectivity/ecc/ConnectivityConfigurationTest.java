/*
 * Tests ConnectivityConfiguration: updated writes the path settings into the ECC property files
 * and keeps exactly one IConnectivityPath service registered, getHealth reports the path and
 * communicator state, and console commands run eccverify, eccedge and eccfspenv. Each test resets
 * the ECC folder and activates a fresh instance with a PID and a service description; the
 * description is the caption the help text starts with. AfterEach deactivates the instance again,
 * so deactivate must cope with being called twice, as the first test does.
 */
package com.ibm.servicestation.connectivity.ecc;

import static com.ibm.servicestation.connectivity.ecc.EccTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.servicestation.connectivity.IConnectivityPath;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

class ConnectivityConfigurationTest {

    private ConnectivityConfiguration cc;

    @BeforeEach
    void activate() throws Exception {
        resetEcc();
        cc = new ConnectivityConfiguration();
        cc.activate(componentContext(Constants.SERVICE_PID, PID, Constants.SERVICE_DESCRIPTION, "ECC connectivity"));
    }

    @AfterEach
    void deactivate() {
        cc.deactivate(null);
    }

    /**
     * Reads every IConnectivityPath service in the shared context, so the size checks also catch
     * duplicate registrations.
     */
    private Collection<ServiceReference<IConnectivityPath>> paths() throws Exception {
        return context.getServiceReferences(IConnectivityPath.class, null);
    }

    @Test
    void eachPathTypeWritesTheEccFilesAndRegistersThePath() throws Exception {
        cc.updated(props("path.type", "authproxy", "path.proxy.host", "proxy.local", "path.proxy.port", 8080,
                "path.proxy.user", "u", "path.proxy.password", "secret"));
        assertEquals("YES", get("eccConnect.properties", "CUSTOMER_SUPPLIED_HTTP_PROXY_ENABLED"));
        assertEquals("proxy.local", get("eccConnect.properties", "CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_1"));
        assertEquals("8080", get("eccConnect.properties", "CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_1"));
        assertEquals("u", get("eccConnect.properties", "CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_1"));
        // The file holds the handle under which the password is stored, not the password.
        assertEquals(ConnectivityPath.PROXY_PWD_HANDLE, get("eccConnect.properties", "CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_1"));
        assertEquals(ECCPlatformExtension.class.getName(), get("eccBase.properties", "PLATFORM_EXTENSION_CLASS"));
        // The platform extension's store must not contain the plain password, yet retrieveSecurely
        // gives it back.
        String stored = Files.readString(new File(ECCPlatformExtension.filename).toPath());
        assertFalse(stored.contains("secret"));
        assertEquals("secret", new ECCPlatformExtension().retrieveSecurely(ConnectivityPath.PROXY_PWD_HANDLE));
        assertEquals(1, paths().size());
        // The registered path carries the component's service description.
        assertEquals("ECC connectivity", paths().iterator().next().getProperty(Constants.SERVICE_DESCRIPTION));

        // A plain proxy clears the credentials the authenticated one left.
        cc.updated(props("path.type", "proxy", "path.proxy.host", "proxy.local", "path.proxy.port", 3128));
        assertEquals("3128", get("eccConnect.properties", "CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_1"));
        // The proxy setting implies no direct LAN connection.
        assertEquals("NO", get("eccConnect.properties", "DIRECT_LAN_CONNECT_ENABLED"));
        assertNull(get("eccConnect.properties", "CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_1"));
        assertNull(get("eccConnect.properties", "CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_1"));

        // Direct clears every proxy entry; the one registration is updated.
        cc.updated(props("path.type", "direct"));
        assertEquals("YES", get("eccConnect.properties", "DIRECT_LAN_CONNECT_ENABLED"));
        assertEquals("NO", get("eccConnect.properties", "CUSTOMER_SUPPLIED_HTTP_PROXY_ENABLED"));
        assertNull(get("eccConnect.properties", "CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_1"));
        assertEquals(1, paths().size());
        // The registration's properties follow each update: path.type is now direct.
        assertEquals("direct", paths().iterator().next().getProperty("path.type"));

        cc.deactivate(null);
        // Deactivate removes the path service.
        assertTrue(paths().isEmpty());
    }

    @Test
    void healthFollowsThePathAndTheCommunicator() throws Exception {
        // Before any configuration the health is UNKNOWN, severity 3, with the category
        // connectivity and code 0 that Health.toString prints.
        assertTrue(cc.getHealth().toString().startsWith("[UNKNOWN] connectivity/0 labelStatusConnectivityNotConfigured"));

        // The first configuration opens the monitor in 30 s, so no run adds to the health yet.
        cc.updated(props("path.type", "authproxy", "path.proxy.host", "proxy.local", "path.proxy.port", 8080,
                "path.proxy.user", "u", "path.proxy.password", "p"));
        // The UNKNOWN parent holds one child finding per line; the proxy-server finding gets its
        // argument as an array text of host:port, which is how proxy.local and 8080 appear as one
        // quoted string.
        String health = cc.getHealth().toString();
        assertTrue(health.startsWith("[UNKNOWN]"), health);
        assertTrue(health.contains("labelHealthNoConnectivityPath"), health);
        assertTrue(health.contains("labelStatusHealthAuthProxyConnection"), health);
        assertTrue(health.contains("labelHealthProxyServer [\"proxy.local:8080\"]"), health);

        // Giving it the registered path as communicator turns the health to OK.
        cc.setCommunicator(paths().iterator().next());
        health = cc.getHealth().toString();
        assertTrue(health.startsWith("[OK] connectivity/0 labelStatusHealthOk"), health);
        assertFalse(health.contains("labelHealthProxyConnection"), health);

        ConnectivityConfiguration unknown = new ConnectivityConfiguration();
        // A second instance with only a PID, used to show an unrecognised path type.
        unknown.activate(componentContext(Constants.SERVICE_PID, PID));
        unknown.updated(props("path.type", "satellite"));
        assertTrue(unknown.getHealth().toString().contains("[UNKNOWN] connectivity/0 labelHealthUnknownPathType [\"\"]"));
        // Deactivated here, so nothing this second instance activated outlives the test.
        unknown.deactivate(null);
    }

    @Test
    void eccverifyRunsCurlThroughTheGivenProxy() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0)) {
            StringBuilder request = new StringBuilder();
            Thread t = new Thread(() -> {
                try (Socket s = proxy.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                    int c;
                    // The check runs before each append, so reading stops after the final newline
                    // of the header block is read but not appended; the request ends in \r\n\r.
                    while ((c = in.read()) != -1 && !request.toString().endsWith("\r\n\r")) {
                        request.append((char) c);
                    }
                    // Refuses the tunnel with 403, which curl reports and the output check below
                    // finds.
                    out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    // Any socket error goes into the request text, so the assertions below show
                    // it.
                    request.append(e);
                }
            });
            t.start();
            String hostPort = "127.0.0.1:" + proxy.getLocalPort();
            // The console output echoes the curl command line before its result.
            String out = console(cc, "eccverify", "-proxyhost", hostPort, "-proxyuser", "u:p");
            // Bounded so a curl that never connects cannot hang the test.
            t.join(10000);
            assertTrue(out.startsWith("curl https://support.example --proxy " + hostPort + " --proxy-user u:p\n"), out);
            assertTrue(out.contains("403"), out);
            // curl opens a CONNECT tunnel to port 443 of the support host and sends the given user
            // as Basic proxy credentials.
            assertTrue(request.toString().startsWith("CONNECT support.example:443"), request.toString());
            assertTrue(request.toString().contains("Proxy-Authorization: Basic dTpw"), request.toString());
        }
        // An option the command does not know is rejected with an error line.
        assertEquals("ERROR: parameter not recognized\n", console(cc, "eccverify", "-proxy", "x"));
        // The help text starts with the caption, which is the service description, then a tab and
        // the first command.
        assertTrue(cc.getHelp().startsWith("---ECC connectivity---\n\teccverify"));
    }

    @Test
    void eccedgeShowsAndSetsTheEdgeProperties() throws Exception {
        cc.updated(props("path.type", "direct"));
        String view = console(cc, "eccedge", "view");
        // With a direct path the view shows edge on, INDIRECT data URIs and no SSL protocol set.
        assertTrue(view.contains("Use Edge: YES\nPREFER_EDGE: YES\nDEFAULT_DATAURI_TYPE: INDIRECT\nSSL PROTOCOL: null\n"), view);

        // tls12 keeps the edge on and sets SSL_PROTOCOL to TLSv1.2.
        assertTrue(console(cc, "eccedge", "tls12").startsWith("Success setting edge configuration.\nPREFER_EDGE: YES\n"));
        assertEquals("TLSv1.2", get("eccConnect.properties", "SSL_PROTOCOL"));

        // no turns the edge off, switches data URIs to DIRECT and clears the SSL protocol.
        console(cc, "eccedge", "no");
        assertEquals("NO", get("eccConnect.properties", "PREFER_EDGE"));
        assertEquals("DIRECT", get("eccConnect.properties", "DEFAULT_DATAURI_TYPE"));
        assertNull(get("eccConnect.properties", "SSL_PROTOCOL"));

        // A bad word changes nothing.
        byte[] before = Files.readAllBytes(new File(Activator.getEccDir(), "eccConnect.properties").toPath());
        assertEquals("Invalid syntax\n", console(cc, "eccedge", "bad"));
        // An unknown word and a missing word give the same answer and leave the file byte for byte
        // as it was.
        assertEquals("Invalid syntax\n", console(cc, "eccedge"));
        assertArrayEquals(before, Files.readAllBytes(new File(Activator.getEccDir(), "eccConnect.properties").toPath()));
    }

    @Test
    void eccfspenvSwapsTheEccFolders() throws Exception {
        cc.updated(props("path.type", "direct"));
        File ecc = Activator.getEccDir();
        File eccProd = new File(ecc.getParentFile(), "eccProd");
        File eccTest = new File(ecc.getParentFile(), "eccTest");
        // A marker file that shows which folder holds the production files after each switch.
        new File(ecc, "eccReq").createNewFile();

        assertEquals("Fsp environment: prod\n", console(cc, "eccfspenv", "view"));
        // Only prod and test are accepted as environments.
        assertTrue(console(cc, "eccfspenv", "stage").startsWith("ERROR: Environment parameter invalid"));
        String out = console(cc, "eccfspenv", "test");
        // Switching to test moves the ECC folder's files to eccProd, points the service provider
        // URL at the test list and announces a restart.
        assertTrue(out.startsWith("Success setting FSP environment to 'test'\n\n** THE APPLIANCE WILL RESTART IN 20 SECONDS! **"), out);
        assertTrue(new File(eccProd, "eccReq").exists());
        assertFalse(new File(ecc, "eccReq").exists());
        assertTrue(get("eccConnect.properties", "_IBM.SP_LOCATION_URL").contains("serviceProviderTest"));
        assertEquals("Fsp environment: test\n", console(cc, "eccfspenv", "view"));

        // Switching back returns the production files to the ECC folder, keeps eccTest and removes
        // eccProd.
        console(cc, "eccfspenv", "prod");
        assertTrue(new File(ecc, "eccReq").exists());
        assertTrue(eccTest.isDirectory());
        assertFalse(eccProd.exists());
        assertEquals("Fsp environment: prod\n", console(cc, "eccfspenv", "view"));
    }
}
