/*
 * Stand-in for the product family's IManagedService, which cannot be had here: a service that
 * Configuration Admin configures.
 */
package com.ibm.esa.config;

import org.osgi.service.cm.ManagedService;

public interface IManagedService extends ManagedService {
}
