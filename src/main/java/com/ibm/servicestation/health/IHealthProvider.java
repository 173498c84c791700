package com.ibm.servicestation.health;

/**
 * A part that reports its health.
 */
public interface IHealthProvider {

    Health getHealth();
}
