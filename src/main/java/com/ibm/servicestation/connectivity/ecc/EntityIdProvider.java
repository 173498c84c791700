/*
 * Provides the ECC entity id, contact data, web identity associations and machine info through ECC
 * ProfileContext objects bound to the default profile. The entity id is cached in a static field
 * shared by every instance and static caller. getEccEntityId fills that cache lazily,
 * createEntityId can clear it first and refreshes the profile, and deleteECCEntityId removes the
 * eccReq file and clears the cache. Component activation and deactivation toggle a liveness flag
 * that only getEntityId checks. setIBMid and removeAssociations retry failed ECC calls with a
 * fixed pause between attempts.
 */
package com.ibm.servicestation.connectivity.ecc;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.common.ProfileContext;
import com.ibm.ecc.common.SystemIdentity;
import com.ibm.ecc.protocol.profile.Association;
import com.ibm.ecc.protocol.profile.AssociationRelationship;
import com.ibm.servicestation.connectivity.ContactInformation;
import com.ibm.servicestation.connectivity.IEntityIdProvider;
import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;

import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

public class EntityIdProvider implements IEntityIdProvider {
    static final String COPYRIGHT = "Example Corp Confidential\n" + 
                    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
                    "(C) Copyright Example Corp. 2011, 2022";
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	static final String SLASH = System.getProperty("file.separator");

	// Ecc transaction integers - number of retries is ECC_RETRY_COUNT and wait time in between retries
	static final int ECC_RETRY_COUNT = 2; // Number of retries when making ECC calls
	static final int ECC_RETRY_WAIT = 20000; // in milliseconds

	/**
	 * A null value means the id has not been fetched yet or the last fetch failed, so the next
	 * getEccEntityId call contacts ECC again.
	 */
	static String entityId = null;
	private boolean alive;

	public static String getEccEntityId() {

		ConnectivityPath.checkECC();

		File eccPath = Activator.getEccDir();

		// A cached value is returned with no ECC call, so a changed entity id is picked up only
		// after deleteECCEntityId clears the cache.
		if (entityId == null) {
			ProfileContext pc = new ProfileContext();
			pc.associateWithDefaultProfile();

			try {

				File eccReqFile = new File(eccPath.getCanonicalPath() + SLASH + "eccReq");

				// The system information is pushed to ECC before the id is read, but only when the
				// eccReq file exists in the ECC directory.
				if (eccReqFile.exists()) {
					pc.updateSystemInformation();
				}

				entityId = pc.getEntityId();
				logger.debug("getEccEntityId() - Cached EntityId is null. EntityId retrieved from ECC = " + entityId);

			} catch (ECCException e) {
				// On either error the cache stays null and null is returned.
				logger.error("Error retrieving EntityId " + e, e);
			} catch (IOException e) {
				logger.error("Unable to get ecc canonical path", e);
			}
		}

		return entityId;
	}

	public static boolean isEntityIdCached() {
		return entityId!= null;
	}

	public String createEntityId(boolean force) {

		ConnectivityPath.checkECC();

		// With force, the eccReq file is deleted and the cache cleared first, so the
		// getEccEntityId call below fetches a fresh id and, with eccReq gone, skips the system
		// information update. Without force, a cached id is returned as is, though the profile is
		// still refreshed.
		if (force) {
			deleteECCEntityId();
		}

		try {
			ProfileContext pc = new ProfileContext();
			pc.associateWithDefaultProfile();
			pc.refresh();
			logger.debug("Profile refresh() called");
			pc.close();
		} catch (ECCException e) {
			// A refresh failure is only logged; the method still goes on to read the id, which may
			// then be null.
			logger.error("Error creating entity Id: " + e);
		}

		entityId = getEccEntityId();

		return entityId;
	}

	public boolean deleteEntityId(){

		ConnectivityPath.checkECC();

		return deleteECCEntityId();
	}

	@SuppressWarnings("unused")
	protected void activate(ComponentContext context) {
		alive = true;
		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.service_activate, this));
	}

	/**
	 * Guards getEntityId, its only caller; the other public methods run whether or not the
	 * component is active.
	 */
	private void checkAlive() {
		if (!alive)
			throw new IllegalStateException();
	}
	
	
	@SuppressWarnings("unused")
	protected void deactivate(ComponentContext context) {
		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		alive = false;
	}
	

	public static void refreshSystemInfo() {
		ProfileContext pc = new ProfileContext();
		pc.associateWithDefaultProfile();
		
		try {
			pc.updateSystemInformation();
			logger.debug("refreshSystemInfo() successful");
		} catch (ECCException e) {
			logger.error("refreshSystemInfo() failed: "+e);
		}
	}


	@Override
	public String getEntityId() {
		checkAlive();
		
		return getEccEntityId(); 
	}

	public ContactInformation getContactInformation() {

		ECCContactInfo c = new ECCContactInfo();

		ConnectivityPath.checkECC();

		ProfileContext pc = new ProfileContext();
		pc.associateWithDefaultProfile();

		// Contacts come from a freshly refreshed profile, and any ECC failure returns null rather
		// than an empty contact object.
		try {
			pc.refresh();
			c.setContacts(pc.getContacts());
			logger.debug("Contact info successfully retrieved.");
		} catch (ECCException e) {
			logger.error("Error retrieving Contact information: ", e);
			return null;
		}

		return c;
	}

	public boolean setContactInformation(ContactInformation c) {

		ConnectivityPath.checkECC();

		ProfileContext pc = new ProfileContext();
		pc.associateWithDefaultProfile();

		try {
			// The argument must be an ECCContactInfo, such as the one getContactInformation
			// returns; any other ContactInformation type fails the cast.
			pc.setContacts(((ECCContactInfo) c).getContacts());
			logger.debug("Contact info successfully set.");
		} catch (ECCException e) {
			logger.error("Error setting Contact info: ", e);
			return false;
		}

		return true;
	}

	public static boolean setIBMid(String ibmid) {

		String authority = "ibm/webidentity";
		String scope = "ibm/tsa";
		ConnectivityPath.checkECC();

		ProfileContext pc = new ProfileContext();

		pc.associateWithDefaultProfile();

		// A single association ties the given id to the web identity authority and the TSA scope
		// with a "notifies" relationship.
		Association[] associations = new Association[1];

		associations[0] = new Association();
		associations[0].setId(ibmid);
		associations[0].setAuthority(authority);
		associations[0].setScope(scope);
		AssociationRelationship relationship = new AssociationRelationship();
		relationship.setType("notifies");
		associations[0].setRelationship(relationship);

		// Loop runs i = 0..2, so three attempts. It sleeps 20 s after each failure, including the
		// last: up to 60 s before returning false. An interrupt returns false at once.
		for (int i=0; i<=ECC_RETRY_COUNT; i++) {
			try {
				pc.setAssociations(associations);
				logger.debug("Association info successfully set.");
				return true;
			} catch (ECCException e) {
				logger.error("Error setting Association info: " + e.getMessage());
				logger.error("Retry count: " + i);
				try {
					Thread.sleep(ECC_RETRY_WAIT);
				} catch (InterruptedException e2) { Thread.currentThread().interrupt(); return false; }
			}
		}
		return false;
	}

	public static boolean removeAssociations() {
		
		ConnectivityPath.checkECC();

		ProfileContext pc = new ProfileContext();
		pc.associateWithDefaultProfile();
		// Uses the same three-attempt loop with 20-second pauses as setIBMid. A profile whose
		// associations come back null counts as success with nothing to remove.
		for (int i=0; i<=ECC_RETRY_COUNT; i++) {
			try {
				pc.refresh();
				Association[] associations = pc.getAssociations();
				if(associations == null){
					return true;
				}
				pc.removeAssociations(associations);
				logger.debug("Association info successfully removed.");
				return true;
			} catch (ECCException e) {
				logger.error("Error removing Associations: " + e.getMessage());
				logger.error("Retry count: " + i);
				try {
					Thread.sleep(ECC_RETRY_WAIT);
				} catch (InterruptedException e2) { Thread.currentThread().interrupt(); return false; }
			}
		}
		return false;
	}

	public static String getIBMid() {

		String id = null;

		ConnectivityPath.checkECC();

		ProfileContext pc = new ProfileContext();
		pc.associateWithDefaultProfile();
		try {
			pc.refresh();
			// Each association is logged and id is overwritten on every pass, so the last one's id
			// is returned. Null comes back when there are no associations, when the array is
			// empty, or when the ECC call fails.
			if (pc.getAssociations() != null) {
				for (int k=0; k<pc.getAssociations().length; ++k) {
					logger.debug("Association id:         " + pc.getAssociations()[k].getId());
					logger.debug("Association authority:  " + pc.getAssociations()[k].getAuthority());
					logger.debug("Association scope:      " + pc.getAssociations()[k].getScope());
					logger.debug("Association type:       " + pc.getAssociations()[k].getRelationship().getType());
					id = pc.getAssociations()[k].getId();
				}
			} else {
				logger.debug("No associations");
			}
			
		} catch (ECCException e) {
			logger.error("Error getting Association info: ", e);
		}

		return id;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[getEntityId()="); //$NON-NLS-1$
		// May contact ECC when the cache is empty, so printing this object can start network work.
		builder.append(getEccEntityId());
		builder.append("]"); //$NON-NLS-1$

		return builder.toString();
	}

	private static boolean deleteECCEntityId() {

		File eccPath = Activator.getEccDir();

		try {
			// File.delete reports a missing file by returning false rather than throwing, so this
			// still returns true and clears the cache when eccReq is absent. False comes back only
			// on an exception, such as a failed canonical path lookup.
			File eccReqFile = new File(eccPath.getCanonicalPath() + SLASH + "eccReq");
			eccReqFile.delete();
			logger.debug("Entity id deleted!");
			entityId = null; // Null out entityId
			return true;
		} catch (Exception e) {
			logger.error("Error deleting eccReq: ", e);
			return false;
		}
	}

	public String[] getMachineInfo() {
		ConnectivityPath.checkECC();

		try {
			// A new extension is used so that its retrieveSystemIdentityInfo sets BIN_DIR before
			// the lookup. The result holds the serial number, then the manufacturer, or is null on
			// failure.
			ECCPlatformExtension epe = new ECCPlatformExtension();
			SystemIdentity si = epe.retrieveSystemIdentityInfo();
			return new String[] {si.getSerialNumber(), si.getManufacturer()};
		} catch (ECCException e) {
			logger.error("Error retrieving machine info " + e);
			return null;
		}
	}
}
