/*
 * Exposes the platform MBean server through a JMX RMI connector on a configured address and port,
 * driven by Tomcat lifecycle events. On the after-init event it creates an RMI registry and a
 * connector server that share one pair of socket factories, optionally over SSL and with LDAP or
 * password-file authentication. Stop shuts down only the connector server, and after-destroy
 * unexports the registry. The registry field is the shared state that marks a completed start.
 * Configuration setters fill the fields before init runs and normalise some values on the way in.
 * Init also overwrites JVM-wide system properties, so its effects reach the whole process.
 */
package com.velrerix.tcserver.serviceability.rmi;

import com.velrerix.tcserver.security.PropertyDecoder;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class JmxSocketListener implements LifecycleListener {

    private static final String BIND_DEPRECATED_MESSAGE = "The 'bind' attribute has been deprecated on the JMXSocketListener, use the 'address' attribute.";
    private static final String SERVER_HOSTNAME = "java.rmi.server.hostname";
    private static final String RANDOM_IDS = "java.rmi.server.randomIDs";

    protected static final Log log = LogFactory.getLog(JmxSocketListener.class);

    protected String address = "localhost";
    /**
     * The default of -1 keeps init from exposing anything; it only logs a warning.
     */
    protected int port = -1;
    protected boolean useSSL;
    protected boolean authenticate;
    /**
     * Non-null from a successful createRegistry until destroy; init returns early while it is set.
     */
    protected Registry registry;
    /**
     * Assigned by init and cleared by stop.
     */
    protected JMXConnectorServer jmxServer;

    /**
     * Passed as jmx.remote.x.login.config only when the JAAS login config property names an
     * existing file.
     */
    protected String ldapConfigEntry;
    protected String passwordFile;
    protected String accessFile;

    protected boolean clientAuth;
    protected String[] cipherSuites;
    protected String[] protocols;
    /**
     * When true, SSL clients always use the JDK factory configured through javax.net.ssl
     * properties, even if store files are set.
     */
    protected boolean useJdkClientFactory;

    protected String keystoreFile;
    protected String keystorePass;
    protected String keystoreType;

    protected String truststoreFile;
    protected String truststorePass;

    /**
     * Any other event type is ignored. Stop and destroy are separate, so the registry outlives the
     * connector server until after-destroy.
     */
    public void lifecycleEvent(LifecycleEvent event) {
        if (Lifecycle.AFTER_INIT_EVENT.equals(event.getType())) {
            init();
        } else if (event.getType() == Lifecycle.STOP_EVENT) {
            stop();
        } else if (Lifecycle.AFTER_DESTROY_EVENT.equals(event.getType())) {
            destroy();
        }

    }

    /**
     * Failures are logged rather than thrown so the lifecycle can carry on; jmxServer stays set if
     * stop throws.
     */
    protected void stop() {
        try {
            if (jmxServer != null) {
                jmxServer.stop();
                jmxServer = null;
            }
        } catch (Exception rx) {
            log.error("Unable to stop the remote JMX registry.", rx);
        }
    }

    protected void destroy() {
        try {
            if (registry != null) {
                // Passing true unexports even while calls are in progress; clearing the field lets
                // a later init build a fresh registry.
                UnicastRemoteObject.unexportObject(registry, true);
                registry = null;
            }
        } catch (Exception rx) {
            log.error("Unable to stop the remote JMX registry.", rx);
        }
    }

    protected void init() {
        try {

            // A second init is a no-op while the registry exists.
            if (registry != null) {
                return;
            }

            // The startup time is logged in milliseconds as a nanosecond difference divided by
            // 1,000,000, for example 45,000,000 ns gives 45 ms.
            long t1 = System.nanoTime();

            if (port != -1) {

                // Both properties are set before the registry is created, so the exports that
                // follow see them.
                setRandomIds();
                setServerHostName(address);

                // A null address gives a null InetAddress, which makes the server sockets bind to
                // all interfaces.
                InetAddress addr = address != null ? InetAddress.getByName(address) : null;
                // The same factory instances go to both the registry and the connector
                // environment. Passing the same instance lets the connector export on the
                // registry's port as well.
                RMIClientSocketFactory clientSocketFactory = getClientSocketFactory(addr);
                RMIServerSocketFactory serverSocketFactory = getServerSocketFactory(addr);
                registry = LocateRegistry.createRegistry(port, clientSocketFactory, serverSocketFactory);

                Map<String, Object> env = new HashMap<String, Object>();
                env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, serverSocketFactory);
                // The client factory is null without SSL. The JNDI socket factory entry makes the
                // stub lookup through the /jndi/ URL use the same client sockets.
                if (clientSocketFactory != null) {
                    env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, clientSocketFactory);
                    env.put("com.sun.jndi.rmi.factory.socket", clientSocketFactory);
                }

                // LDAP via JAAS is tried first. The password file is used only if LDAP was not set
                // up, and the access file applies in both cases.
                if (authenticate) {

                    boolean ldapUsed = false;

                    String ldapConfig = System.getProperty("java.security.auth.login.config");
                    // An empty property value counts as unset.
                    if (ldapConfig != null && !ldapConfig.equals("")) {

                        if(ldapConfigEntry == null) {
                            log.warn("Detected LDAP configuration '" + ldapConfig + "', but there is no ldap configuration entry specified.");
                        } else if(new File(ldapConfig).isFile()) {
                            log.info("Using ldap configuration file '" + ldapConfig + "' with ldap entry '" + ldapConfigEntry + "'.");
                            env.put("jmx.remote.x.login.config", ldapConfigEntry);
                            ldapUsed = true;
                        } else {
                            log.warn("LDAP configuration file not found or not readable: " + ldapConfig);
                        }
                    }

                    if (!ldapUsed) {
                        // The custom authenticator is needed only when some password carries an
                        // encoded prefix; otherwise the JDK reads the plain password file itself.
                        if(hasEncodedPasswords(passwordFile)) {
                            env.put(JMXConnectorServer.AUTHENTICATOR, new JmxAuthenticator(new File(passwordFile)));
                        } else {
                            env.put("jmx.remote.x.password.file", passwordFile);
                        }
                    }

                    env.put("jmx.remote.x.access.file", accessFile);
				}

                // Limits the classes accepted as client credentials to String arrays and Strings.
                env.put("jmx.remote.rmi.server.credential.types", new String[] { String[].class.getName(), String.class.getName() });

                log.debug("InetAddress: " + addr);
                // With no bound address the URL uses "localhost"; getHostName may do a reverse
                // lookup.
                String hostname = addr != null ? addr.getHostName() : "localhost";
                log.debug("HostName: " + hostname);
                // IPv6 numeric address must be enclosed in square brackets.
                // The square brackets are required when a numeric
                // IPv6 address is used in a URL:
                //
                // service:jmx:rmi://[fe80::203:baff:fe95:9b09%20]/jndi/rmi://203.0.113.10:9999/jmxrmi
                //

                if (hostname.contains(":")) {
                    // For example, "fe80::1" becomes "[fe80::1]" so the port separator stays
                    // unambiguous.
                    hostname = "[" + hostname + "]";
                }

                JMXServiceURL jmxurl = new JMXServiceURL("rmi", hostname, port, String.format("/jndi/rmi://%s:%d/jmxrmi", hostname, port));
                log.debug("JMX service url: " + jmxurl);
                jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxurl, env, ManagementFactory.getPlatformMBeanServer());
                jmxServer.start();

                long t2 = System.nanoTime();
                // When bound to all interfaces the address shown is null.
                log.info("Started up JMX registry on " + address + ":" + port + " in "
                		+ ((t2 - t1) / 1000000) + " ms");

            } else {
                log.warn("Not initializing due to port being set to -1");
            }

        } catch (Exception rx) {
            // Every failure is logged and swallowed, so a broken JMX setup does not stop the
            // server from starting.
            log.error("Unable to expose the remote JMX registry.", rx);
        }
    }

    /**
     * This property is JVM-wide. The warning fires only when an existing value differs ignoring
     * case, and a null host leaves the property untouched.
     */
    private void setServerHostName(String hostName) {
        if (hostName != null) {
            String value = System.getProperty(SERVER_HOSTNAME);
            if (value != null && !hostName.equalsIgnoreCase(value)) {
                log.warn(String.format("System property '%s' has been set to '%s'. This value will be overriden with '%s'", SERVER_HOSTNAME, value, hostName));
            }
            System.setProperty(SERVER_HOSTNAME, hostName);
        }
    }

    /**
     * The property is always forced to true. The warning fires only when an existing value parses
     * to false, so "TRUE" is silent but "no" warns.
     */
    private void setRandomIds() {
        String value = System.getProperty(RANDOM_IDS);
        if (value != null && !Boolean.parseBoolean(value)) {
            log.warn(String.format("System property '%s' has been set to '%s'. This value will be overriden with 'true'", RANDOM_IDS, value));
        }
        System.setProperty(RANDOM_IDS, Boolean.toString(true));
    }

    /**
     * Returns false for a blank path or a missing, unreadable or non-regular file. Otherwise
     * returns true as soon as any account's second field, lowercased, starts with either
     * PropertyDecoder prefix.
     */
    protected boolean hasEncodedPasswords(String file) {

        if (file == null || file.trim().length() == 0) {
            return false;
        }

        File f = new File(file);
        if (!f.exists()) {
            return false;
        }
        if (!f.canRead()) {
            return false;
        }
        if (!f.isFile()) {
            return false;
        }

        String[][] accounts = JmxAuthenticator.getFileContents(f);
        for (String[] account : accounts) {
            // Entries with fewer than two fields have no password and are skipped.
            if (account.length >= 2) {
                String password = account[1];
                if (password != null &&
					(password.toLowerCase().startsWith(PropertyDecoder.ENC_PREFIX) ||
					 password.toLowerCase().startsWith(PropertyDecoder.ENC_PREFIX_DEPRECATED) )) {
					return true;
                }
            }
        }

        return false;
    }

    protected SSLContext getSSLContext() throws Exception {

        // Builds the context from the configured key and trust stores, so getServerSocketFactory
        // depends on these fields being set first.
        return CustomSslClientFactory.getSSLContext(this.keystoreFile, this.keystorePass, this.truststoreFile, this.truststorePass, this.keystoreType);

    }

    /**
     * Returns null without SSL. The custom factory is used when any store file is configured and
     * the JDK factory is not forced; otherwise the JDK factory is used.
     */
    protected RMIClientSocketFactory getClientSocketFactory(final InetAddress addr) throws Exception {

        if (useSSL) {

            if (!useJdkClientFactory && (keystoreFile != null || truststoreFile != null)) {

                return new CustomSslClientFactory(keystoreFile, keystorePass, truststoreFile, truststorePass, keystoreType, addr);

            } else {

                // Each javax.net.ssl property is filled only if absent, so values from the command
                // line win over this listener's settings.
                if (keystoreFile != null && System.getProperty("javax.net.ssl.keyStore") == null)
                    System.setProperty("javax.net.ssl.keyStore", keystoreFile);

                if (keystorePass != null && System.getProperty("javax.net.ssl.keyStorePassword") == null)
                    System.setProperty("javax.net.ssl.keyStorePassword", keystorePass);

                if (keystoreType != null && System.getProperty("javax.net.ssl.keyStoreType") == null)
                    System.setProperty("javax.net.ssl.keyStoreType", keystoreType);

                // The trust store type is taken from keystoreType; there is no separate trust
                // store type setting.
                if (keystoreType != null && System.getProperty("javax.net.ssl.trustStoreType") == null)
                    System.setProperty("javax.net.ssl.trustStoreType", keystoreType);

                if (truststoreFile != null && System.getProperty("javax.net.ssl.trustStore") == null)
                    System.setProperty("javax.net.ssl.trustStore", truststoreFile);

                if (truststorePass != null && System.getProperty("javax.net.ssl.trustStorePassword") == null)
                    System.setProperty("javax.net.ssl.trustStorePassword", truststorePass);

                return new SslRMIClientSocketFactory();
            }
        }

        return null;
    }

    protected RMIServerSocketFactory getServerSocketFactory(final InetAddress addr) throws Exception {

        if (useSSL) {

            // Built once per call and captured by the socket factories below, so every accepted
            // connection shares one context.
            final SSLContext ctx = getSSLContext();

            // The constructor arguments feed the parent class; the overridden method opens a plain
            // server socket on addr and layers SSL onto each accepted connection.
            return new SslRMIServerSocketFactory(cipherSuites, protocols, clientAuth) {
                @Override
                public ServerSocket createServerSocket(int port) throws IOException {

                    final SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
                    return new ServerSocket(port, 0, addr) {
                        @Override
                        public Socket accept() throws IOException {
                            // The fourth argument, true, closes the underlying plain socket when
                            // the SSL socket is closed.
                            Socket socket = super.accept();
                            SSLSocket sslSocket =
                                    (SSLSocket)sslSocketFactory.createSocket(socket,
                                                                             socket.getInetAddress().getHostName(),
                                                                             socket.getPort(),
                                                                             true);
                            // These sockets act as the handshake server. Null cipher or protocol
                            // lists leave the context defaults, and clientAuth true requires a
                            // client certificate.
                            sslSocket.setUseClientMode(false);
                            if (cipherSuites != null) {
                                sslSocket.setEnabledCipherSuites(cipherSuites);
                            }
                            if (protocols != null) {
                                sslSocket.setEnabledProtocols(protocols);
                            }
                            sslSocket.setNeedClientAuth(clientAuth);
                            return sslSocket;
                        }
                    };
                }
            };
        } else {
            // Without SSL, server sockets still bind only to addr; a null addr means all
            // interfaces.
            return new RMISocketFactory() {
                @Override
                public ServerSocket createServerSocket(int port) throws IOException {
                    return ServerSocketFactory.getDefault().createServerSocket(port, 0, addr);
                }
                @Override
                public Socket createSocket(String host, int port) throws IOException {
                    // The host argument is ignored, and the connection goes to addr on the given
                    // port.
                    return new Socket(addr, port);
                }
            };
        }
    }

    /* The following methods expose configuration data and previous API contract */
    /**
     * @deprecated Use {@link JmxSocketListener#setAddress(String)}
     */
    @Deprecated
    public void setBind(String address) {
    	log.warn(BIND_DEPRECATED_MESSAGE);
        setAddress(address);
    }

    /**
     * @deprecated Use {@link JmxSocketListener#getAddress()}
     */
    @Deprecated
    public String getBind() {
    	log.warn(BIND_DEPRECATED_MESSAGE);
        return getAddress();
    }

    public void setAddress(String address) {
        if ("0.0.0.0".equals(address)) {
            this.address = null;
        } else {
            this.address = address;
        }
    }

    public String getAddress() {
        if (address == null) {
            return "0.0.0.0";
        } else {
            return address;
        }
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean isAuthenticate() {
        return authenticate;
    }

    public void setAuthenticate(boolean authenticate) {
        this.authenticate = authenticate;
    }

    public String getPasswordFile() {
        return passwordFile;
    }

    public void setPasswordFile(String passwordFile) {
        this.passwordFile = passwordFile;
    }

    public String getAccessFile() {
        return accessFile;
    }

    public void setAccessFile(String accessFile) {
        this.accessFile = accessFile;
    }

    public String getLdapConfigEntry() {
		return ldapConfigEntry;
	}

    public void setLdapConfigEntry(String ldapConfigEntry) {
		this.ldapConfigEntry = ldapConfigEntry;
	}

    public boolean isClientAuth() {
        return clientAuth;
    }

    public void setClientAuth(boolean clientAuth) {
        this.clientAuth = clientAuth;
    }

    public String[] getCipherSuites() {
        // Returns a copy, so callers cannot change the suites that accepted sockets enable.
        return cipherSuites.clone();
    }

    public void setCipherSuites(String cipherSuites) {
        // Takes one comma-separated string, as an XML attribute supplies it.
        this.cipherSuites = parse(cipherSuites);
    }

    public String[] getProtocols() {
        return protocols.clone();
    }

    public void setProtocols(String protocols) {
        this.protocols = parse(protocols);
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public void setKeystoreFile(String keystoreFile) {
        // Stores the path resolved against catalina.base when the given path does not exist as
        // written.
        this.keystoreFile = getStoreFileName(keystoreFile);
    }

    public String getKeystorePass() {
        return keystorePass;
    }

    public void setKeystorePass(String keystorePass) {
        this.keystorePass = keystorePass;
    }

    public String getTruststoreFile() {
        return truststoreFile;
    }

    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public void setTruststoreFile(String truststoreFile) {
        this.truststoreFile = getStoreFileName(truststoreFile);
    }

    public String getTruststorePass() {
        return truststorePass;
    }

    public void setTruststorePass(String truststorePass) {
		this.truststorePass = truststorePass;
	}

    public boolean isUseJdkClientFactory() {
		return useJdkClientFactory;
	}

    public void setUseJdkClientFactory(boolean useJdkClientFactory) {
		this.useJdkClientFactory = useJdkClientFactory;
	}

    /**
     * Splits on commas without trimming, and StringTokenizer drops empty tokens: "A, B,,C" gives
     * ["A", " B", "C"]. Null stays null, which means the defaults are used.
     */
    protected String[] parse(String s) {
        if (s == null) {
            return null;
        }

        StringTokenizer t = new StringTokenizer(s, ",");
        String[] result = new String[t.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = t.nextToken();
        }

        return result;
    }

    /**
     * A path that exists is kept. Otherwise catalina.base plus the separator plus the path is
     * tried, and its absolute form is used only if it exists. For example, "conf/ks.jks" with base
     * /srv/tc becomes /srv/tc/conf/ks.jks. If neither exists, the original string is returned.
     */
    private String getStoreFileName(String storeFile) {
        File keyStoreFile = new File(storeFile);
        if (!keyStoreFile.exists()) {
            // fall back to a path relative to catalina.base
            String catalinaBase = System.getProperty("catalina.base");
            keyStoreFile = new File(catalinaBase + File.separator +  storeFile);
            if (keyStoreFile.exists()) {
                storeFile = keyStoreFile.getAbsolutePath();
            }
        }
        return storeFile;
    }

}
