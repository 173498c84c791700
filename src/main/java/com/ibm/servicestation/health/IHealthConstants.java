package com.ibm.servicestation.health;

/**
 * Constants shared by the health providers. Severities are those of IStatus, described in
 * {@link Health}.
 */
public interface IHealthConstants {
}
