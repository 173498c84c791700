/*
 * Stand-in for the ECC client library's DestinationEntry, which cannot be had here: the outcome
 * of one connectivity check, the HTTP status of the answer or -1 when none came.
 */
package com.ibm.ecc.connectivity;

public class DestinationEntry {

    private final ConnectionInfoEntry cie;
    private final int errorCode;

    public DestinationEntry(ConnectionInfoEntry cie, int errorCode) {
        this.cie = cie;
        this.errorCode = errorCode;
    }

    public ConnectionInfoEntry getXCIE() {
        return cie;
    }

    /**
     * True for a 2xx answer.
     */
    public boolean isXConnectionVerified() {
        return errorCode >= 200 && errorCode < 300;
    }

    public int getXErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return cie.getXServiceDestination() + " " + cie.getXHostName() + ":" + cie.getXPort() + " (" + cie.getXIPAddress()
                + ") status " + errorCode;
    }
}
