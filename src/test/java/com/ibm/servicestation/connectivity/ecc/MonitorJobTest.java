/*
 * Drives ConnectivityConfiguration.testConnectivity against a LocalServer whose aliases answer
 * chosen HTTP statuses. It checks the severity of the result, the message for each alias, the
 * audit log records and the health report. Each test lays a fresh ECC folder, starts a server and
 * activates the component with a PID and description; afterwards it deactivates the component and
 * closes the server. Most tests turn PREFER_EDGE off before setting a path, so only the non-Edge
 * aliases are tried.
 */
package com.ibm.servicestation.connectivity.ecc;

import static com.ibm.servicestation.connectivity.ecc.EccTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.servicestation.connectivity.IConnectivityPath;
import com.ibm.servicestation.connectivity.ecc.ConnectivityConfiguration.TestConnectivityResult;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;

class MonitorJobTest {

    private ConnectivityConfiguration cc;
    private LocalServer server;

    @BeforeEach
    void configure() throws Exception {
        resetEcc();
        server = new LocalServer();
        cc = new ConnectivityConfiguration();
        cc.activate(componentContext(Constants.SERVICE_PID, PID, Constants.SERVICE_DESCRIPTION, "ECC connectivity"));
    }

    @AfterEach
    void deactivate() {
        cc.deactivate(null);
        // Closing counts down the release latch, so a request still waiting on /slow returns
        // before the server stops.
        server.close();
    }

    private void direct() throws Exception {
        cc.updated(props("path.type", "direct"));
        // The communicator is the IConnectivityPath service found through the shared framework
        // context that EccTestSupport.start set up.
        cc.setCommunicator(context.getServiceReference(IConnectivityPath.class));
    }

    private static String messages(IStatus status) {
        // Joins the messages of the children by newlines; these serve both for the assertions and
        // as their failure text.
        return Arrays.stream(status.getChildren()).map(IStatus::getMessage).collect(Collectors.joining("\n"));
    }

    @Test
    void testConnectivityGivesTheResultAndItsAuditRecord() throws Exception {
        set("eccConnect.properties", "PREFER_EDGE", "NO");
        // With no arguments, every alias answers 200.
        server.aliases();
        direct();
        TestConnectivityResult r = cc.testConnectivity("admin");
        assertEquals(IStatus.OK, r.getResults().getSeverity(), messages(r.getResults()));
        // Every service alias, then one of each group that stops at its first success.
        assertEquals(9, r.getResults().getChildren().length, messages(r.getResults()));
        assertTrue(messages(r.getResults()).startsWith("labelMonitorConnectionSuccessIp||Bulk_Data_1||127.0.0.1||" + server.port() + "||127.0.0.1"));
        // Each audit record carries the audit id of the run followed by 0; the records of the
        // children are numbered id.1 and so on.
        String audit = Files.readString(new File(Locations.getWorkspace(), "audit.log").toPath());
        assertTrue(audit.contains(" " + r.getAuditLogId() + " 0 labelAuditConnectionCheckCompleteSuccess [Connectivity Monitor]"), audit);
        assertTrue(audit.contains(" " + r.getAuditLogId() + ".1 0 labelMonitorConnectionSuccessIp [Bulk_Data_1, 127.0.0.1, "), audit);
        // The user passed to testConnectivity is recorded as the one who started the check.
        assertTrue(audit.contains("labelAuditConnectionCheckInitiated [admin]"), audit);
        String health = cc.getHealth().toString();
        assertTrue(health.startsWith("[OK]"), health);
        assertTrue(health.contains("labelMonitorPathVerified"), health);
        assertTrue(health.contains("labelStatusLastVerified"), health);
    }

    @Test
    void aSecondTestWhileOneRunsIsRefused() throws Exception {
        set("eccConnect.properties", "PREFER_EDGE", "NO");
        // Bulk_Data_1 waits on /slow until release, which keeps the first run busy.
        server.aliases("Bulk_Data_1", "slow");
        direct();
        CompletableFuture<TestConnectivityResult> first = CompletableFuture.supplyAsync(() -> {
            try {
                return cc.testConnectivity("admin");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Waiting for slowStarted makes the second call land while the first run is still in
        // progress.
        server.slowStarted.await();
        TestConnectivityResult refused = cc.testConnectivity("admin");
        // The refusal is a status with code -1, carrying no audit id.
        assertEquals(-1, refused.getResults().getCode());
        assertEquals(Messages.jobAlreadyRunning, refused.getResults().getMessage());
        assertNull(refused.getAuditLogId());
        // While a run is in progress, the health report shows the elapsed time.
        assertTrue(cc.getHealth().toString().contains("labelStatusElapsed"));
        // Releasing lets the first run finish, with OK.
        server.release.countDown();
        assertEquals(IStatus.OK, first.get().getResults().getSeverity());
    }

    @Test
    void failuresCountByAliasGroupAndCriticality() throws Exception {
        set("eccConnect.properties", "PREFER_EDGE", "NO");
        // A 403 is reachable for the service aliases; one good SP config alias drops the group's failures.
        server.aliases("Fix_Repository_1", 403, "Fix_Repository_2", 404, "SP_Config_1", 500, "SP_Config_2", 200);
        direct();
        IStatus status = cc.testConnectivity("admin").getResults();
        String messages = messages(status);
        // Failures of non-critical aliases make a warning, not an error.
        assertEquals(IStatus.WARNING, status.getSeverity(), messages);
        assertTrue(messages.contains("labelMonitorConnectionSuccessIp||Fix_Repository_1||"), messages);
        // A 404 counts as a failure, even where a 403 counts as reachable.
        assertTrue(messages.contains("labelMonitorConnectionFailedIP||Fix_Repository_2||"), messages);
        assertFalse(messages.contains("SP_Config_1"), messages);
        assertTrue(cc.getHealth().toString().contains("labelMonitorPathHasErrors"));

        // A critical alias that fails makes the run an error.
        server.aliases("Bulk_Data_1", 500);
        status = cc.testConnectivity("admin").getResults();
        assertEquals(IStatus.ERROR, status.getSeverity());
        String health = cc.getHealth().toString();
        // The health report then shows the path as not verified, under connectivity with code 0.
        assertTrue(health.contains("[ERROR] connectivity/0 labelMonitorPathNotVerified: " + Messages.monitor_path_not_verified), health);
    }

    @Test
    void edgeGatewaysRefuse403AndTheNonEdgeAliasesAreChecked() throws Exception {
        set("eccBase.properties", "PLATFORM_EXTENSION_CLASS_2", "old.Extension");
        server.aliases("Edge_Gateway_1", 403, "Edge_Gateway_2", 403, "Edge_Gateway_3", 403);
        direct();
        IStatus status = cc.testConnectivity("admin").getResults();
        String messages = messages(status);
        assertEquals(IStatus.WARNING, status.getSeverity(), messages);
        // The support alias is reported first, as failed with no address, and the ordinary aliases
        // follow it.
        assertTrue(messages.startsWith("labelMonitorConnectionFailedNoIP||IBM_Support||127.0.0.1||" + server.port() + "\n"
                + "labelMonitorConnectionSuccessIp||Bulk_Data_1||"), messages);
        assertEquals(ECCPlatformExtension.class.getName(), get("eccBase.properties", "PLATFORM_EXTENSION_CLASS"));
        assertNull(get("eccBase.properties", "PLATFORM_EXTENSION_CLASS_2"));
        // No gateway connected: no test transaction is ordered.
        assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("POST")), server.requests.toString());
    }

    @Test
    void anAuthenticatingProxyGetsTheStoredCredentials() throws Exception {
        set("eccConnect.properties", "PREFER_EDGE", "NO");
        server.aliases();
        // Once proxyAuth is set, a proxied request gets 407 unless it carries exactly this
        // Proxy-Authorization value.
        server.proxyAuth = "Basic dTpzZWNyZXQ="; // u:secret
        // The authproxy path sends the requests through the local server itself, so they arrive
        // with absolute URIs.
        cc.updated(props("path.type", "authproxy", "path.proxy.host", "127.0.0.1", "path.proxy.port", server.port(),
                "path.proxy.user", "u", "path.proxy.password", "secret"));
        IStatus status = cc.testConnectivity("admin").getResults();
        assertEquals(IStatus.OK, status.getSeverity(), messages(status));
        // A proxied request is recorded with the full URL as its URI, the stored credential as its
        // header and an empty body.
        assertTrue(server.requests.contains("GET " + server.url(200) + " Basic dTpzZWNyZXQ= "), server.requests.toString());
    }
}
