/*
 * Stand-in for the ECC client library's ProfileContext, which cannot be had here. The support
 * servers' side is kept on disk under the root data directory: the registration, which gives the
 * entity id, in eccReq, made by the first call that needs it; the default profile (system
 * information, contacts, associations) in eccProfile. A context sees the profile as its last
 * refresh read it.
 */
package com.ibm.ecc.common;

import com.ibm.ecc.protocol.Contact;
import com.ibm.ecc.protocol.profile.Association;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

public class ProfileContext {

    private static final String REGISTRATION = "eccReq";

    private static final String DEFAULT_PROFILE = "eccProfile";

    private static class ProfileData implements Serializable {
        private static final long serialVersionUID = 1L;
        String system;
        Contact[] contacts;
        Association[] associations;
    }

    private String profile;

    private ProfileData data = new ProfileData();

    public void associateWithDefaultProfile() {
        profile = DEFAULT_PROFILE;
    }

    /**
     * The registered entity id; registers the appliance when it is not.
     */
    public String getEntityId() throws ECCException {
        return register();
    }

    /**
     * Sends the host name, operating system and time of the update to the profile.
     */
    public void updateSystemInformation() throws ECCException {
        ProfileData d = read();
        try {
            d.system = InetAddress.getLocalHost().getHostName() + "; " + System.getProperty("os.name") + " "
                    + System.getProperty("os.version") + " " + System.getProperty("os.arch") + "; " + System.currentTimeMillis();
        } catch (IOException e) {
            throw new ECCException(ECCException.IO, "host name: " + e);
        }
        write(d);
    }

    public void refresh() throws ECCException {
        data = read();
    }

    public void close() {
        profile = null;
        data = new ProfileData();
    }

    /**
     * Null when there are none.
     */
    public Contact[] getContacts() {
        return data.contacts;
    }

    public void setContacts(Contact[] contacts) throws ECCException {
        ProfileData d = read();
        d.contacts = contacts;
        write(d);
    }

    /**
     * Null when there are none.
     */
    public Association[] getAssociations() {
        return data.associations;
    }

    public void setAssociations(Association[] associations) throws ECCException {
        ProfileData d = read();
        d.associations = associations;
        write(d);
    }

    /**
     * Removes the associations of the same id, authority and scope.
     */
    public void removeAssociations(Association[] associations) throws ECCException {
        ProfileData d = read();
        List<Association> kept = new ArrayList<Association>();
        for (Association a : (d.associations == null) ? new Association[0] : d.associations) {
            boolean removed = false;
            for (Association r : associations) {
                removed |= Objects.equals(a.getId(), r.getId()) && Objects.equals(a.getAuthority(), r.getAuthority())
                        && Objects.equals(a.getScope(), r.getScope());
            }
            if (!removed) {
                kept.add(a);
            }
        }
        d.associations = kept.isEmpty() ? null : kept.toArray(new Association[0]);
        write(d);
    }

    private static synchronized String register() throws ECCException {
        File req = Config.file(REGISTRATION);
        Properties p = Config.read(req, false);
        String id = p.getProperty("entityId");
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            p.setProperty("entityId", id);
            Config.write(req, p);
        }
        return id;
    }

    private ProfileData read() throws ECCException {
        if (profile == null) {
            throw new ECCException(ECCException.CONFIGURATION, "no profile associated");
        }
        register();
        File f = Config.file(profile);
        if (!f.exists()) {
            return new ProfileData();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return (ProfileData) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new ECCException(ECCException.IO, f + ": " + e);
        }
    }

    private void write(ProfileData d) throws ECCException {
        File f = Config.file(profile);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(d);
        } catch (IOException e) {
            throw new ECCException(ECCException.IO, f + ": " + e);
        }
    }
}
