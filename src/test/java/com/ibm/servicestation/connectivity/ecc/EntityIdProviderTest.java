/*
 * Checks that EntityIdProvider registers, keeps, renews and deletes the entity id, and that it
 * stores contact information and an associated id and reads machine information from the ECC
 * folder. Each test starts from a freshly laid ECC folder with the static cached entity id
 * cleared, so no id carries over between tests.
 */
package com.ibm.servicestation.connectivity.ecc;

import static com.ibm.servicestation.connectivity.ecc.EccTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ecc.protocol.Contact;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntityIdProviderTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets its own provider; only
     * the first test activates it.
     */
    private final EntityIdProvider provider = new EntityIdProvider();

    @BeforeEach
    void reset() throws Exception {
        resetEcc();
    }

    @Test
    void entityIdIsRegisteredKeptRenewedAndDeleted() throws Exception {
        // Only getEntityId asks for an active service.
        assertThrows(IllegalStateException.class, provider::getEntityId);
        provider.activate(componentContext());

        String id = provider.getEntityId();
        // The id is 32 uppercase hexadecimal digits, and it is kept in eccReq.
        assertTrue(id.matches("[0-9A-F]{32}"), id);
        assertEquals(id, get("eccReq", "entityId"));
        // With false, createEntityId returns the id already registered instead of making a new
        // one.
        assertEquals(id, provider.createEntityId(false));

        String renewed = provider.createEntityId(true);
        assertNotEquals(id, renewed);
        assertEquals(renewed, provider.getEntityId());

        // Deleting removes both the eccReq file and the cached id, so the next getEntityId
        // registers a new id.
        assertTrue(provider.deleteEntityId());
        assertFalse(new File(Activator.getEccDir(), "eccReq").exists());
        assertFalse(EntityIdProvider.isEntityIdCached());
        String next = provider.getEntityId();
        assertNotEquals(renewed, next);
        // A registration on file is read back, with the system information sent first.
        EntityIdProvider.entityId = null;
        assertEquals(next, provider.getEntityId());
        assertTrue(new File(Activator.getEccDir(), "eccProfile").exists());
    }

    @Test
    void contactsAreSetAndReadBack() {
        ECCContactInfo contacts = new ECCContactInfo();
        contacts.setContacts(new Contact[] { new Contact("Ann", "ann@example.com", "555-0101"),
                new Contact("Bo", "bo@example.com", "555-0102") });
        assertTrue(provider.setContactInformation(contacts));

        Contact[] read = ((ECCContactInfo) provider.getContactInformation()).getContacts();
        assertEquals(Arrays.toString(contacts.getContacts()), Arrays.toString(read));
    }

    @Test
    void ibmIdIsAssociatedAndRemoved() {
        assertNull(EntityIdProvider.getIBMid());
        assertTrue(EntityIdProvider.setIBMid("ann@example.com"));
        assertEquals("ann@example.com", EntityIdProvider.getIBMid());
        assertTrue(EntityIdProvider.removeAssociations());
        assertNull(EntityIdProvider.getIBMid());
        // Removing the associations again when there are none still returns true.
        assertTrue(EntityIdProvider.removeAssociations());
    }

    @Test
    void machineInfoIsSerialNumberThenManufacturer() throws Exception {
        // This overwrites the default systemIdentity.properties that setting the root data
        // directory laid down. getMachineInfo returns its serialNumber, then its manufacturer.
        try (Writer w = new FileWriter(new File(Activator.getEccDir(), "bin/systemIdentity.properties"))) {
            w.write("serialNumber=78A1234\nmanufacturer=Example Corp\n");
        }
        assertArrayEquals(new String[] { "78A1234", "Example Corp" }, provider.getMachineInfo());
    }
}
