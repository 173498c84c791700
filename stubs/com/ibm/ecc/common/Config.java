/*
 * Stand-in for the ECC client library's Config, which cannot be had here: the properties files
 * of the ECC root data directory. Setting the root lays down the default files that are absent.
 * A load that locks holds the file against other locking loads until store(true) or unlock(); a
 * lock held longer than LOCK_WAIT is taken as left over and taken over.
 */
package com.ibm.ecc.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Config {

    private static final String[] DEFAULT_FILES = { "eccConnect.properties", "eccBase.properties",
            "serviceProvider.properties", "bin/systemIdentity.properties" };

    private static final long LOCK_WAIT = 30000;

    private static final Map<File, Config> LOCKS = new HashMap<File, Config>();

    private static File rootDataDirectory;

    private final Properties props = new Properties();

    private File file;

    private File locked;

    public static File getRootDataDirectory() {
        return rootDataDirectory;
    }

    public static void setRootDataDirectory(File dir) throws ECCException {
        for (String name : DEFAULT_FILES) {
            File f = new File(dir, name);
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                try (InputStream in = Config.class.getResourceAsStream("defaults/" + name)) {
                    Files.copy(in, f.toPath());
                } catch (IOException e) {
                    throw new ECCException(ECCException.IO, f + ": " + e);
                }
            }
        }
        rootDataDirectory = dir;
    }

    /**
     * PREFER_EDGE of eccConnect.properties.
     */
    public static String useEdge() throws ECCException {
        Config c = new Config();
        c.load("eccConnect.properties", false);
        return c.getProperty("PREFER_EDGE");
    }

    public void load(String name, boolean lock) throws ECCException {
        File f = file(name);
        if (lock) {
            lock(f);
        }
        props.clear();
        try {
            props.putAll(read(f, true));
        } catch (ECCException e) {
            unlock();
            throw e;
        }
        file = f;
    }

    /**
     * The file of that name under the root data directory.
     */
    static File file(String name) throws ECCException {
        if (rootDataDirectory == null) {
            throw new ECCException(ECCException.CONFIGURATION, "no root data directory");
        }
        return new File(rootDataDirectory, name);
    }

    /**
     * The properties of the file; none when it is missing and not required.
     */
    static Properties read(File f, boolean required) throws ECCException {
        Properties p = new Properties();
        if (f.exists() || required) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new ECCException(ECCException.IO, f + ": " + e);
            }
        }
        return p;
    }

    static void write(File f, Properties p) throws ECCException {
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        } catch (IOException e) {
            throw new ECCException(ECCException.IO, f + ": " + e);
        }
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    /**
     * The key within a section, as section.key; a null section is the key alone.
     */
    public String getProperty(String section, String key) {
        return getProperty(section == null ? key : section + "." + key);
    }

    /**
     * A null value removes the key.
     */
    public void setProperty(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
    }

    public void removeProperty(String key) {
        props.remove(key);
    }

    /**
     * Writes a new file and moves it over the old one, so a load never sees it half written.
     */
    public void store(boolean unlock) throws ECCException {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            props.store(out, null);
            out.close();
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ECCException(ECCException.IO, file + ": " + e);
        } finally {
            if (unlock) {
                unlock();
            }
        }
    }

    public void unlock() {
        synchronized (LOCKS) {
            if (locked != null && LOCKS.get(locked) == this) {
                LOCKS.remove(locked);
                LOCKS.notifyAll();
            }
            locked = null;
        }
    }

    private void lock(File f) throws ECCException {
        synchronized (LOCKS) {
            long end = System.currentTimeMillis() + LOCK_WAIT;
            Config holder;
            while ((holder = LOCKS.get(f)) != null && holder != this && System.currentTimeMillis() < end) {
                try {
                    LOCKS.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ECCException(ECCException.IO, f + ": interrupted waiting for the lock");
                }
            }
            LOCKS.put(f, this);
            locked = f;
        }
    }
}
