/*
 * Stand-in for the ECC protocol's Identity, which cannot be had here: who orders, or what is
 * ordered for.
 */
package com.ibm.ecc.protocol;

public class Identity {

    private String name;
    private String version;
    private String product;

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    @Override
    public String toString() {
        return "name=" + name + ";version=" + version + ";product=" + product;
    }
}
