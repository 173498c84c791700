/*
 * Stand-in for the ECC protocol's Contact, which cannot be had here: one contact person of the
 * appliance's profile.
 */
package com.ibm.ecc.protocol;

import java.io.Serializable;

public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String email;
    private final String phone;

    public Contact(String name, String email, String phone) {
        this.name = name;
        this.email = email;
        this.phone = phone;
    }

    @Override
    public String toString() {
        return name + " <" + email + "> " + phone;
    }
}
