/*
 * Carries an array of ECC protocol Contact objects as contact information. The array is null until
 * setContacts is called, and it is stored and returned without copying.
 */
package com.ibm.servicestation.connectivity.ecc;

import com.ibm.ecc.protocol.Contact;
import com.ibm.servicestation.connectivity.ContactInformation;

/**
 * Contact information
 */
public class ECCContactInfo extends ContactInformation {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";

	private static final long serialVersionUID = 1427874363607275624L;

	private Contact[] _contacts = null;

	public ECCContactInfo() {

        _contacts = null;

	}

	public Contact[] getContacts() {
		return this._contacts;

	}

	public void setContacts(Contact[] c) {
		this._contacts = c;

	}
}
