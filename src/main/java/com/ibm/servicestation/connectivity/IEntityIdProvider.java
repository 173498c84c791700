package com.ibm.servicestation.connectivity;

/**
 * The appliance's entity id at the support servers, and the profile kept under it.
 */
public interface IEntityIdProvider {

    String getEntityId();

    String createEntityId(boolean force);

    boolean deleteEntityId();

    ContactInformation getContactInformation();

    boolean setContactInformation(ContactInformation c);

    /**
     * Serial number, then manufacturer.
     */
    String[] getMachineInfo();
}
