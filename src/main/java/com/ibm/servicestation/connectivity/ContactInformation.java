package com.ibm.servicestation.connectivity;

import java.io.Serializable;

/**
 * The contacts of the appliance's profile; each connectivity kind keeps them in a subclass.
 */
public class ContactInformation implements Serializable {

    private static final long serialVersionUID = 1L;
}
