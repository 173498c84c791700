package com.ibm.servicestation.connectivity.ecc;

import com.ibm.ecc.common.Config;
import com.ibm.servicestation.utils.FileHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.ComponentContext;

/**
 * A real Equinox framework whose context the bundle's Activator gets, the ECC folder laid anew,
 * the calls the host makes (component contexts, console commands) and a local HTTP server.
 */
class EccTestSupport {

    static final String PID = "com.ibm.servicestation.connectivity.ecc";

    static BundleContext context;

    static synchronized BundleContext start() throws Exception {
        if (context == null) {
            Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(
                    Map.of(Constants.FRAMEWORK_STORAGE, "target/test-framework", Constants.FRAMEWORK_STORAGE_CLEAN,
                            Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
            fw.start();
            context = fw.getBundleContext();
            new Activator().start(context);
        }
        return context;
    }

    /**
     * The ECC folder as the first configuration lays it down, with no entity id cached.
     */
    static File resetEcc() throws Exception {
        start();
        for (String dir : new String[] { "ecc", "eccTest", "eccProd" }) {
            FileHelper.remove(new File(Activator.getEccDir().getParentFile(), dir));
        }
        Config.setRootDataDirectory(Activator.getEccDir());
        EntityIdProvider.entityId = null;
        return Activator.getEccDir();
    }

    /**
     * What SCR hands a component: its properties, given as key, value, ..., and the context.
     */
    static ComponentContext componentContext(Object... keyValues) {
        Hashtable<String, Object> props = props(keyValues);
        return (ComponentContext) Proxy.newProxyInstance(EccTestSupport.class.getClassLoader(),
                new Class<?>[] { ComponentContext.class },
                (p, m, a) -> m.getName().equals("getProperties") ? props : m.getName().equals("getBundleContext") ? context : null);
    }

    static Hashtable<String, Object> props(Object... keyValues) {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put((String) keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    static String get(String file, String key) throws Exception {
        Config c = new Config();
        c.load(file, false);
        return c.getProperty(key);
    }

    static void set(String file, String key, String value) throws Exception {
        Config c = new Config();
        c.load(file, true);
        c.setProperty(key, value);
        c.store(true);
    }

    /**
     * Runs a console command the way the Equinox console does: the provider's _command method,
     * with the arguments to take one by one. Gives what it printed.
     */
    static String console(Object provider, String command, String... args) throws Exception {
        LinkedList<String> next = new LinkedList<String>(List.of(args));
        StringBuilder out = new StringBuilder();
        CommandInterpreter ci = (CommandInterpreter) Proxy.newProxyInstance(EccTestSupport.class.getClassLoader(),
                new Class<?>[] { CommandInterpreter.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "nextArgument":
                        return next.poll();
                    case "println":
                        out.append(a == null ? "" : a[0]).append('\n');
                        return null;
                    case "print":
                        out.append(a[0]);
                        return null;
                    default:
                        throw new UnsupportedOperationException(m.getName());
                    }
                });
        provider.getClass().getMethod("_" + command, CommandInterpreter.class).invoke(provider, ci);
        return out.toString();
    }

    /**
     * An HTTP server on 127.0.0.1: a request for /NNN is answered with status NNN, /slow waits for
     * release first. As a proxy (requests with absolute URIs) it answers 407 unless the
     * Proxy-Authorization is proxyAuth, when that is set. Each request is kept as
     * "METHOD uri auth body".
     */
    static class LocalServer implements AutoCloseable {
        final HttpServer server;
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch slowStarted = new CountDownLatch(1);
        volatile String proxyAuth;

        LocalServer() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", x -> {
                String auth = x.getRequestHeaders().getFirst("Proxy-Authorization");
                try (InputStream in = x.getRequestBody()) {
                    requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + auth + " " + new String(in.readAllBytes()));
                }
                String path = x.getRequestURI().getPath().substring(1);
                int status;
                if (x.getRequestURI().isAbsolute() && proxyAuth != null && !proxyAuth.equals(auth)) {
                    status = 407;
                } else if (path.equals("slow")) {
                    slowStarted.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    status = 200;
                } else {
                    status = Integer.parseInt(path);
                }
                x.sendResponseHeaders(status, -1);
                x.close();
            });
            server.start();
        }

        int port() {
            return server.getAddress().getPort();
        }

        String url(Object status) {
            return "http://127.0.0.1:" + port() + "/" + status;
        }

        /**
         * Points every alias of serviceProvider.properties at status 200, then the given aliases
         * at theirs.
         */
        void aliases(Object... aliasStatus) throws Exception {
            File f = new File(Activator.getEccDir(), "serviceProvider.properties");
            Properties sp = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                sp.load(in);
            }
            for (String alias : sp.stringPropertyNames()) {
                sp.setProperty(alias, url(200));
            }
            for (int i = 0; i < aliasStatus.length; i += 2) {
                sp.setProperty((String) aliasStatus[i], url(aliasStatus[i + 1]));
            }
            try (OutputStream out = new FileOutputStream(f)) {
                sp.store(out, null);
            }
        }

        @Override
        public void close() {
            release.countDown();
            server.stop(0);
        }
    }
}
