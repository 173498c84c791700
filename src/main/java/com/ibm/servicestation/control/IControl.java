package com.ibm.servicestation.control;

/**
 * Control of the appliance's software.
 */
public interface IControl {

    /**
     * Restarts the appliance's software after the delay.
     */
    void restart(String initiator, long delayMillis);
}
