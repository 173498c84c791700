/*
 * Stand-in for the ECC client library's ConnectivityService, which cannot be had here. A check
 * of an alias sends an HTTP request to the alias's URL in serviceProvider.properties, direct or,
 * when eccConnect.properties enables it, through the customer proxy, with Proxy-Authorization
 * from the proxy userid and the password the platform extension keeps under the handle.
 */
package com.ibm.ecc.connectivity;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.DefaultPlatformExtension;
import com.ibm.ecc.common.ECCException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class ConnectivityService {

    private static final int TIMEOUT = 15000;

    /**
     * One entry for an alias that serviceProvider.properties names, none for another. A missing
     * serviceProvider.properties is an ECCException.
     */
    public static DestinationEntry[] verifyConnectivity(String alias, boolean viaConfiguredPath) throws ECCException {
        String url = serviceProviderUrl(alias);
        if (url == null) {
            return new DestinationEntry[0];
        }
        URL u;
        try {
            u = new URL(url);
        } catch (IOException e) {
            throw new ECCException(ECCException.CONFIGURATION, alias + ": " + e);
        }
        int port = (u.getPort() == -1) ? u.getDefaultPort() : u.getPort();
        String ip = "";
        int status = -1;
        try {
            ip = InetAddress.getByName(u.getHost()).getHostAddress();
            HttpURLConnection c = open(u, viaConfiguredPath);
            status = c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            // No answer: status stays -1.
        }
        return new DestinationEntry[] { new DestinationEntry(new ConnectionInfoEntry(alias, u.getHost(), port, ip), status) };
    }

    /**
     * The URL serviceProvider.properties gives the alias, or null.
     */
    public static String serviceProviderUrl(String alias) throws ECCException {
        Config sp = new Config();
        sp.load("serviceProvider.properties", false);
        return sp.getProperty(alias);
    }

    /**
     * A connection to the URL, through the customer proxy when the configured path is asked for
     * and eccConnect.properties enables the proxy.
     */
    public static HttpURLConnection open(URL url, boolean viaConfiguredPath) throws ECCException, IOException {
        Config c = new Config();
        c.load("eccConnect.properties", false);
        Proxy proxy = Proxy.NO_PROXY;
        String auth = null;
        if (viaConfiguredPath && "YES".equalsIgnoreCase(c.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_ENABLED"))) {
            String port = c.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_1");
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(c.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_1"),
                    port == null ? 80 : Integer.parseInt(port)));
            String user = c.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_1");
            if (user != null) {
                String password = DefaultPlatformExtension.configured()
                        .retrieveSecurely(c.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_1"));
                auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
        SSLContext ssl = ConnectivitySecurityManager.context();
        if (ssl != null && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
        }
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (auth != null) {
            conn.setRequestProperty("Proxy-Authorization", auth);
        }
        return conn;
    }
}
