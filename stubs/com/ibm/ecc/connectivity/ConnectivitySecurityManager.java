/*
 * Stand-in for the ECC client library's ConnectivitySecurityManager, which cannot be had here:
 * the SSL context of the HTTPS connections, for the SSL_PROTOCOL of eccConnect.properties (TLS
 * when it is not set).
 */
package com.ibm.ecc.connectivity;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class ConnectivitySecurityManager {

    private static SSLContext context;

    public static synchronized SSLContext prepareSSL() throws ECCException {
        Config c = new Config();
        c.load("eccConnect.properties", false);
        String protocol = c.getProperty("SSL_PROTOCOL");
        try {
            SSLContext ctx = SSLContext.getInstance(protocol == null ? "TLS" : protocol);
            ctx.init(null, null, null);
            context = ctx;
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new ECCException(ECCException.CONFIGURATION, "SSL_PROTOCOL " + protocol + ": " + e);
        }
    }

    static synchronized SSLContext context() throws ECCException {
        return context == null ? prepareSSL() : context;
    }
}
