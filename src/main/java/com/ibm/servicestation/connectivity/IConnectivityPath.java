package com.ibm.servicestation.connectivity;

import java.util.Dictionary;

/**
 * The configured path to the support servers: direct, through a proxy or through an
 * authenticating proxy.
 */
public interface IConnectivityPath {

    void close();

    void setProperties(Dictionary<String, Object> props);

    String getProxyServer();

    boolean isDirectConnection();

    boolean isProxy();

    boolean isAuthProxy();

    String getHostname();

    Integer getPort();
}
