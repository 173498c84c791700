/*
 * Stand-in for the ECC client library's ConnectionInfoEntry, which cannot be had here: the
 * destination a connectivity check went to.
 */
package com.ibm.ecc.connectivity;

public class ConnectionInfoEntry {

    private String serviceDestination;
    private final String hostName;
    private final int port;
    private final String ipAddress;

    public ConnectionInfoEntry(String serviceDestination, String hostName, int port, String ipAddress) {
        this.serviceDestination = serviceDestination;
        this.hostName = hostName;
        this.port = port;
        this.ipAddress = ipAddress;
    }

    public String getXServiceDestination() {
        return serviceDestination;
    }

    public void setXServiceDestination(String serviceDestination) {
        this.serviceDestination = serviceDestination;
    }

    public String getXHostName() {
        return hostName;
    }

    public int getXPort() {
        return port;
    }

    public String getXIPAddress() {
        return ipAddress;
    }
}
