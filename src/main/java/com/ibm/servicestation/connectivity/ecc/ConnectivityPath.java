/*
 * Holds one ECC connectivity path built from managed configuration, publishes it as an
 * IConnectivityPath OSGi service, and writes the matching settings into the ECC property files.
 * setProperties is the entry point for all updates. It copies the path fields, registers or
 * updates the service, makes sure the ECC root directory is set, and rewrites
 * eccConnect.properties for a direct, proxy or authproxy path. The type queries and getProxyServer
 * read the fields last set, and close unregisters the service.
 */
package com.ibm.servicestation.connectivity.ecc;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.servicestation.connectivity.IConnectivityPath;
import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * Implementation of {@link IConnectivityPath} representing an ECC connectivity
 * path. The synchronization to the properties in the eccConnect.properties
 * file is done here.
 *
 */
public class ConnectivityPath implements IConnectivityPath {

    static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";

    static final String UPDATE_PROP_FILENAME =
            "/opt/ibm/servicestation/workspace/UpdateTesting.properties";
    /**
     * Handle name under which the authproxy password is stored; eccConnect.properties refers to
     * this name rather than to the password.
     */
    public static final String PROXY_PWD_HANDLE = "ECC_PASSWORD_HANDLE";
    private static Log logger =
            Log.getLog(MethodHandles.lookup().lookupClass());
    static final String SLASH = System.getProperty("file.separator");

    private boolean alive = true;
    private String pathType;
    private String hostname;
    /**
     * Cast from the dictionary as an Integer, so path.proxy.port must be stored as an Integer or
     * setProperties throws ClassCastException.
     */
    private Integer port;
    private String user;
    private String password;
    /**
     * Registration of this object as IConnectivityPath, created by the first setProperties and
     * updated by later ones.
     */
    private ServiceRegistration<?> reg;
    private final String pid;


    /**
     * Registers the service at once through setProperties, so Activator.context must already be
     * set.
     */
    public ConnectivityPath(String pid,
            Dictionary<String, Object> props) {
        this.pid = pid;
        setProperties(props);
    }


    /**
     * Unregisters at most once, because later calls find reg null.
     */
    public void close() {
        alive = false;
        if (reg != null) {
            reg.unregister();
            reg = null;
        }
    }


    public void setProperties(Dictionary<String, Object> props) {
        // Changes the caller's dictionary so the registered service carries this path's PID.
        props.put(Constants.SERVICE_PID, pid);
        pathType = (String) props.get("path.type");
        hostname = (String) props.get("path.proxy.host");
        port = (Integer) props.get("path.proxy.port");
        user = (String) props.get("path.proxy.user");
        password = (String) props.get("path.proxy.password");

        if (reg == null) {
            reg = Activator.context.registerService(IConnectivityPath.class
                    .getName(), this, props);
        } else {
            reg.setProperties(props);
        }
        // The ECC root directory must be set before any Config load below.
        checkECC();
        try {
            logger.debug(
                    "Write ECC connectivity properties. Connection type: " +
                            pathType.toString(),
                    this);
            // path.type must be present. Direct enables the direct LAN connection, disables the
            // customer proxy and removes all four proxy entries. Any type other than direct, proxy
            // or authproxy writes nothing to the ECC files.
            if (pathType.equals("direct")) {//$NON-NLS-1$
                // Direct
                final Config cfg = new Config();
                cfg.load("eccConnect.properties", true);
                cfg.setProperty("DIRECT_LAN_CONNECT_ALLOWED",
                        "YES");
                cfg.setProperty("DIRECT_LAN_CONNECT_ENABLED",
                        "YES");
                cfg.setProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_ENABLED",
                        "NO");
                cfg.removeProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_1");
                cfg.removeProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_1");
                cfg.removeProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_1");
                cfg.removeProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_1");
                cfg.store(true);
            } else if (pathType.equals("proxy")) {//$NON-NLS-1$
                // Proxy
                final Config cfg = new Config();
                // Plain proxy needs both host and port, and removes the userid and password handle
                // so an earlier authproxy setting does not remain.
                cfg.load("eccConnect.properties", true);

                cfg.setProperty("DIRECT_LAN_CONNECT_ALLOWED",
                        "NO");

                cfg.setProperty("DIRECT_LAN_CONNECT_ENABLED",
                        "NO");

                cfg.setProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_ENABLED",
                        "YES");
                cfg.setProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_1", hostname);
                cfg.setProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_1", port.toString());
                cfg.removeProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_1");
                cfg.removeProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_1");
                cfg.store(true);
            } else if (pathType.equals("authproxy")) { //$NON-NLS-1$
                // Proxy with authentication
                Config base = new Config();
                // Authproxy first points eccBase.properties at ECCPlatformExtension, which then
                // stores the password under PROXY_PWD_HANDLE. eccConnect.properties gets the user
                // and the handle name, not the password.
                base.load("eccBase.properties", true);
                base.setProperty("PLATFORM_EXTENSION_CLASS",
                        "com.ibm.servicestation.connectivity.ecc.ECCPlatformExtension");
                base.store(true);

                // Store authentication password handle for proxy
                ECCPlatformExtension pe = new ECCPlatformExtension();
                pe.storeSecurely(password, PROXY_PWD_HANDLE);

                // Store the basic/proxy connectivity to
                // the eccConnect.properties file
                final Config cfg = new Config();
                cfg.load("eccConnect.properties", true);

                cfg.setProperty("DIRECT_LAN_CONNECT_ALLOWED",
                        "NO");

                cfg.setProperty("DIRECT_LAN_CONNECT_ENABLED",
                        "NO");

                cfg.setProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_ENABLED",
                        "YES");
                cfg.setProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_1",
                        hostname);
                cfg.setProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_1",
                        port.toString());
                cfg.setProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_1",
                        user);
                cfg.setProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_1",
                        PROXY_PWD_HANDLE);
                cfg.store(true);
            }
        } catch (ECCException e) {
            // ECC errors are only logged, so the service keeps the new properties even when the
            // files were not written.
            logger.error(
                    "Error writing connectivity properties to ECC: " + e);
        }
        logger.debug("Success writing connectivity properties to ECC");
    }


    /**
     * Gives host:port, the host alone when no port is set, or an empty string when no host is set.
     * Example: host proxy1 with port 8080 gives proxy1:8080.
     */
    public String getProxyServer() {
        final StringBuffer s = new StringBuffer();
        if (hostname != null) {
            s.append(hostname);
            if (port != null) {
                s.append(':');
                s.append(port);
            }
        }
        return s.toString();
    }


    public boolean isDirectConnection() {
        return "direct".equals(pathType);//$NON-NLS-1$
    }


    public boolean isProxy() {
        // True for both proxy and authproxy, so callers check isAuthProxy first to tell them
        // apart.
        return "proxy".equals(pathType) || isAuthProxy(); //$NON-NLS-1$
    }


    public boolean isAuthProxy() {
        return "authproxy".equals(pathType); //$NON-NLS-1$
    }


    public String getHostname() {
        return hostname;
    }


    public Integer getPort() {
        return port;
    }


    /**
     * Checks that the ECC root directory is set.
     */  
    public static void checkECC() {
        // Sets the ECC root data directory to Activator.getEccDir only when none is set yet,
        // keeping any existing root. Failures are logged rather than thrown.
        File eccPath = Activator.getEccDir();
        if (null == Config.getRootDataDirectory()) {
            try {
                logger.warn(
                        "Set ecc root directory: " + eccPath.getCanonicalPath());
                Config.setRootDataDirectory(eccPath);
            } catch (Exception e) {
                logger.error("Error setting ecc directory", e);
            }
        }
    }
}
