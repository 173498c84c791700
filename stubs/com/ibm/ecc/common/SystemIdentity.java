/*
 * Stand-in for the ECC client library's SystemIdentity, which cannot be had here: the machine's
 * serial number and manufacturer.
 */
package com.ibm.ecc.common;

public class SystemIdentity {

    private final String serialNumber;
    private final String manufacturer;

    public SystemIdentity(String serialNumber, String manufacturer) {
        this.serialNumber = serialNumber;
        this.manufacturer = manufacturer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}
