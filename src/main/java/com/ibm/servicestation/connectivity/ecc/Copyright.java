/*
 * Holds one public constant: a three-line notice text joined with newline characters.
 */
package com.ibm.servicestation.connectivity.ecc;

public class Copyright {
	public static final String IBM_COPYRIGHT = "Example Corp Confidential\n"
			+ "Service Station Version 1 Release 1\n"
			+ "(C) Copyright Example Corp. 2011";
}
