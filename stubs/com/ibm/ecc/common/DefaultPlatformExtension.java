/*
 * Stand-in for the ECC client library's DefaultPlatformExtension, which cannot be had here: the
 * secure store, kept in eccSecureStore.properties under the root data directory, and the system
 * identity, read from systemIdentity.properties in the folder SystemEnvironment.BIN_DIR names.
 */
package com.ibm.ecc.common;

import com.ibm.sysmgmt.core.runtime.SystemEnvironment;

import java.io.File;
import java.util.Properties;

public class DefaultPlatformExtension {

    private static final String STORE = "eccSecureStore.properties";

    /**
     * The extension eccBase.properties names in PLATFORM_EXTENSION_CLASS, or this default one.
     */
    public static DefaultPlatformExtension configured() throws ECCException {
        Config base = new Config();
        base.load("eccBase.properties", false);
        String name = base.getProperty("PLATFORM_EXTENSION_CLASS");
        if (name == null) {
            return new DefaultPlatformExtension();
        }
        try {
            return (DefaultPlatformExtension) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new ECCException(ECCException.CONFIGURATION, name + ": " + e);
        }
    }

    public void storeSecurely(String value, String key) throws ECCException {
        Properties p = Config.read(store(), false);
        p.setProperty(key, value);
        Config.write(store(), p);
    }

    /**
     * Null when nothing is stored under the key.
     */
    public String retrieveSecurely(String key) throws ECCException {
        return Config.read(store(), false).getProperty(key);
    }

    public void deleteSecurely(String key) throws ECCException {
        Properties p = Config.read(store(), false);
        if (p.remove(key) != null) {
            Config.write(store(), p);
        }
    }

    public SystemIdentity retrieveSystemIdentityInfo() throws ECCException {
        if (SystemEnvironment.BIN_DIR == null) {
            throw new ECCException(ECCException.CONFIGURATION, "BIN_DIR not set");
        }
        Properties p = Config.read(new File(SystemEnvironment.BIN_DIR, "systemIdentity.properties"), true);
        return new SystemIdentity(p.getProperty("serialNumber"), p.getProperty("manufacturer"));
    }

    private static File store() throws ECCException {
        return Config.file(STORE);
    }
}
