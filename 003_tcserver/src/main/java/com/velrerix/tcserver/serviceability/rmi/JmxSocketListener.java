/*
 * Publishes the platform MBean server to remote JMX clients through an RMI registry and connector
 * on a configured port. The work is driven by server lifecycle events: after_init runs init, stop
 * stops the connector and after_destroy unexports the registry. init sets two RMI system
 * properties, picks SSL or plain socket factories bound to the bind address, creates the registry,
 * and builds the connector environment with the socket factories and any authentication settings.
 * It then creates and starts the connector. The registry and jmxServer fields are the shared
 * state, and init does nothing while registry is set. Setters fill the configuration fields before
 * init runs.
 */
package com.velrerix.tcserver.serviceability.rmi;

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

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Listens to server events
 */
public class JmxSocketListener implements LifecycleListener
{
    /**
     * Names of JVM-wide RMI system properties that init overwrites before creating the registry.
     */
    private static final String SERVER_HOSTNAME = "java.rmi.server.hostname";
    private static final String RANDOM_IDS = "java.rmi.server.randomIDs";    
    protected static final Log log = LogFactory.getLog(JmxSocketListener.class);
    
    protected String bind = "localhost";
    /**
     * The value -1 disables the listener; init then only logs a warning.
     */
    protected int port = -1;
    protected boolean useSSL = false;
    protected boolean authenticate = false;
    
    /**
     * Set by init and cleared by destroy and stop, in that pairing; a non-null registry makes init
     * return at once.
     */
    protected Registry registry = null;
    protected JMXConnectorServer jmxServer = null;
    
    /**
     * Name of an entry inside the file named by java.security.auth.login.config; it is used only
     * when that file exists.
     */
    protected String ldapConfigEntry = null;
    protected String passwordFile = null;
    protected String accessFile = null;

    protected boolean clientAuth = false;
    /**
     * A null value leaves the SSL socket's default suites or protocols in place; the setters fill
     * these from comma-separated strings.
     */
    protected String[] cipherSuites = null;
    protected String[] protocols = null;
    /**
     * When false, getClientSocketFactory returns a CustomSslClientFactory, but only if a keystore
     * or truststore file is configured.
     */
    protected boolean useJdkClientFactory = true;
    
    /**
     * Used both to build the server SSLContext and for the client socket factory or the
     * javax.net.ssl system properties.
     */
    protected String keystoreFile = null;
    protected String keystorePass = null;
    protected String truststoreFile = null;
    protected String truststorePass = null;
    
    public JmxSocketListener()
    {
    }
    
    /* (non-Javadoc)
     * @see org.apache.catalina.LifecycleListener#lifecycleEvent(org.apache.catalina.LifecycleEvent)
     */
    public void lifecycleEvent(LifecycleEvent event) 
    {
        // Event types other than these three are ignored.
        if("after_init".equals(event.getType())) 
        {
            init();
        } 
        else if(event.getType() == "stop") 
        {
            stop();
        }
        else if("after_destroy".equals(event.getType())) 
        {
            destroy();
        }
    }
    
    /**
     * If jmxServer.stop throws, the field keeps its value and the error is only logged. The
     * registry stays exported, so a following init returns early and does not start a new
     * connector.
     */
    protected void stop()
    {
        try 
        {
            if (jmxServer != null) 
            {
                jmxServer.stop();
                jmxServer = null;
            }
        } 
        catch (Exception e) 
        {
            log.error("Unable to stop the remote JMX registry.", e);
        }
    }
    
    /**
     * Forced unexport removes the registry even while calls are in progress; clearing the field
     * lets a later init create it again.
     */
    protected void destroy()
    {
        try 
        {
            if (registry != null) 
            {
                UnicastRemoteObject.unexportObject(registry, true);
                registry = null;
            }
        } 
        catch (Exception e) 
        {
            log.error("Unable to stop the remote JMX registry.", e);
        }
    }
    
    /**
     * Any exception is logged and swallowed, so server startup continues without remote JMX. If a
     * failure comes after the registry is created, registry stays set and later init calls return
     * early.
     */
    protected void init()
    {
        try 
        {
            if (registry != null)
            {
                return;
            }
            
            // Elapsed nanoseconds feed the startup log message below.
            long t1 = System.nanoTime();
            if (port != -1) 
            {
                // Both properties are set before the registry and connector export any remote
                // objects, so those objects pick the values up. With bind null the hostname
                // property is left untouched.
                setRandomIds();
                setServerHostName(bind);
                
                // A host name is resolved here once, and the same address is shared by both socket
                // factories.
                InetAddress addr = bind != null ? InetAddress.getByName(bind) : null;
                
                // Null when SSL is off; RMI then uses its default client sockets and the
                // environment gets no client factory entry.
                RMIClientSocketFactory clientSocketFactory = getClientSocketFactory(addr);
                RMIServerSocketFactory serverSocketFactory = getServerSocketFactory(addr);
                
                // The same server factory goes into the registry and the connector environment, so
                // both listen on one port with the same SSL and bind settings.
                registry = LocateRegistry.createRegistry(port, 
                                                         clientSocketFactory, 
                                                         serverSocketFactory);
                HashMap<String, Object> env = new HashMap<String, Object>();
                env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, serverSocketFactory);
                if (clientSocketFactory != null) 
                {
                    env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, clientSocketFactory);
                    // Use the client socket factory on the local JNDI client that talks to the JMX server.
                    env.put("com.sun.jndi.rmi.factory.socket", clientSocketFactory);
                }
                
                // A JAAS login configuration entry takes precedence; the password file is
                // consulted only when that entry is not used.
                if (authenticate) 
                {
                	boolean ldapUsed = false;
                	
                	// Example: with the property naming an existing file and ldapConfigEntry
                	// "JmxLogin", the connector gets the login entry "JmxLogin". If the entry is
                	// unset or the file is missing, a warning is logged and the password file is
                	// used.
                	String ldapConfig = System.getProperty("java.security.auth.login.config");
                	if (ldapConfig != null && !ldapConfig.equals("")) 
                	{
                		if (ldapConfigEntry == null)
                		{
                			log.warn("Detected LDAP configuration '" + ldapConfig + "', but there " 
                					+ "is no ldap configuration entry specified.");
                		}
                		else if (new File(ldapConfig).isFile())
                		{
                			log.info("Using ldap configuration file '" + ldapConfig + "' with ldap entry '" + ldapConfigEntry + "'.");
                			env.put("jmx.remote.x.login.config", ldapConfigEntry);
                			ldapUsed = true;
                		} 
                		else 
                		{
                		    log.warn("LDAP configuration file not found or not readable: " + ldapConfig);
                		}
                	}
                	
                	if (!ldapUsed)
                	{
	                    if (hasEncodedPasswords(passwordFile)) 
	                    {
	                        env.put(JMXConnectorServer.AUTHENTICATOR, new JmxAuthenticator(new File(passwordFile)));
	                    } 
	                    else 
	                    {
	                        env.put("jmx.remote.x.password.file", passwordFile);
	                    }
                	}
                    
                    // The access file is set whichever authentication path was chosen.
                    env.put("jmx.remote.x.access.file", accessFile);
                }
                
                log.debug("InetAddress: " + addr);
                // With no bind address the URL uses "localhost".
                String hostname = addr != null ? addr.getHostName() : "localhost";
                log.debug("HostName: " + hostname);
                // An IPv6 literal such as "::1" is bracketed to "[::1]" so the colon is not read
                // as a port separator.
                if ( hostname.contains(":") ) 
                {
                    hostname = "[" + hostname + "]";
                } 
                
                JMXServiceURL jmxurl = new JMXServiceURL("rmi", 
                                                         hostname, 
                                                         port, 
                                                         String.format("/jndi/rmi://%s:%d/jmxrmi", 
                                                                       hostname, port));
                log.debug("JMX service url: " + jmxurl);
                jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxurl, 
                                                                            env, 
                                                                            ManagementFactory.getPlatformMBeanServer());
                // Start failures fall into the catch below, and jmxServer keeps the unstarted
                // instance.
                jmxServer.start();
                long t2 = System.nanoTime();
                // Integer division truncates, so 2,700,000 ns is logged as 2 ms.
                log.info("Started up JMX registry on " + bind + ":" + port + " in " + (t2 - t1) / 1000000 + " ms");
            } 
            else 
            {
                log.warn("Not initializing due to port being set to -1");
            }
        }
        catch(Exception e) 
        {
            log.error("Unable to expose the remote JMX registry.", e);
        }
    }
    
    /**
     * Overwrites any earlier value and warns only when that value differs from the bind host,
     * ignoring case.
     */
    private void setServerHostName(String hostName)
    {
        if (hostName != null)
        {
            String value = System.getProperty(SERVER_HOSTNAME);
            if (value != null) 
            {
                if (!hostName.equalsIgnoreCase(value))
                {
                    log.warn(String.format("System property '%s' has been set to '%s'. This value will be overriden with '%s'", 
                            SERVER_HOSTNAME, value, hostName));
                }
            }
            
            System.setProperty(SERVER_HOSTNAME, hostName);
        }
    }
    
    /**
     * Forces the property to "true"; a prior value that parses as false, such as "false" or "yes",
     * causes a warning first.
     */
    private void setRandomIds()
    {
        String value = System.getProperty(RANDOM_IDS);
        if (value != null) 
        {
            if (!Boolean.parseBoolean(value))
            {
                log.warn(String.format("System property '%s' has been set to '%s'. This value will be overriden with '%s'", 
                        RANDOM_IDS, value, true));
            }
        }
        
        System.setProperty(RANDOM_IDS, Boolean.toString(true));
    }
    
    protected boolean hasEncodedPasswords(String file)
    {
        if (file == null || file.trim().length() == 0) 
        {
            return false;
        }
        
        File f = new File(file);
        if (!f.exists()) 
        {
            return false;
        }
        
        if (!f.canRead()) 
        {
            return false;
        }
        
        if (!f.isFile()) 
        {
            return false;
        }
        
        // Each row is one account; column 1 is taken as the password.
        String[][] accounts = JmxAuthenticator.getFileContents(f);
        // check if any password is encoded with tcServer.
        for (String[] account : accounts) 
        {
            // Rows with fewer than two columns have no password and are skipped.
            if (account.length >= 2) 
            {
                String password = account[1];
                if (password != null) 
                {
                    if (password.startsWith("tcEnc://"))
                    {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Built from the configured stores; used only by the SSL server socket factory.
     */
    protected SSLContext getSSLContext() throws Exception 
    {
        return CustomSslClientFactory.getSSLContext(keystoreFile, 
                                                    keystorePass, 
                                                    truststoreFile, 
                                                    truststorePass);
    }
    
    /**
     * Returns null when SSL is disabled.
     */
    protected RMIClientSocketFactory getClientSocketFactory(final InetAddress addr) throws Exception 
    {
        if (useSSL) 
        {
            // If we got the explicit directive to not use the default Java client, and we have the
            // need to use SSL (we're running with SSL enabled), then do what we're told.
            if (!useJdkClientFactory && (keystoreFile != null || truststoreFile != null))
            {
                // Receives the bind address in addition to the store settings.
                return new CustomSslClientFactory(keystoreFile,
                        keystorePass, 
                        truststoreFile, 
                        truststorePass,
                        addr);
            }                 
            // Otherwise, use the default Java client, but set up SSL properties if we can
            // because they weren't already set.
            else
            {
                // Each javax.net.ssl property is set only if it is still unset. Values already in
                // the JVM win, and these settings affect every SSL user in the process.
                if (keystoreFile != null && System.getProperty("javax.net.ssl.keyStore") == null)
                {
                    System.setProperty("javax.net.ssl.keyStore", keystoreFile);
                }
                if (keystorePass != null && System.getProperty("javax.net.ssl.keyStorePassword") == null)
                {
                    System.setProperty("javax.net.ssl.keyStorePassword", keystorePass);
                }
                if (truststoreFile != null && System.getProperty("javax.net.ssl.trustStore") == null)
                {
                    System.setProperty("javax.net.ssl.trustStore", truststoreFile);
                }
                if (truststorePass != null && System.getProperty("javax.net.ssl.trustStorePassword") == null)
                {
                    System.setProperty("javax.net.ssl.trustStorePassword", truststorePass);
                }
                
                // This factory relies on the JVM default SSL settings, including the properties
                // set just above.
                return new SslRMIClientSocketFactory();
            }
        } 
        
        return null;
    }
    
    /**
     * With SSL, each accepted connection is wrapped in an SSLSocket from the configured
     * SSLContext. Without SSL, plain sockets are bound to addr.
     */
    protected RMIServerSocketFactory getServerSocketFactory(final InetAddress addr) throws Exception 
    {
        if (useSSL) 
        {
            final SSLContext ctx = getSSLContext();

            // The constructor arguments are passed on, but the overridden createServerSocket below
            // applies ciphers, protocols and client authentication to each accepted socket itself.
            return new SslRMIServerSocketFactory(cipherSuites, protocols, clientAuth)
            {
                public ServerSocket createServerSocket(final int port) throws IOException
                {
                    final SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
                    // Backlog 0 lets ServerSocket use its default queue length; a null addr binds
                    // all interfaces.
                    return new ServerSocket(port, 0, addr)
                    {
                        public Socket accept() throws IOException 
                        {
                            Socket socket = super.accept();
                            // Wraps the already-connected plain socket in server mode. The last
                            // argument closes the underlying socket when the SSL socket closes,
                            // and the handshake runs on the first read or write.
                            SSLSocket sslSocket = (SSLSocket)sslSocketFactory.createSocket(
                                    socket, socket.getInetAddress().getHostName(), 
                                    socket.getPort(), true);
                            // Client-auth is enforced per socket: with clientAuth true, a client
                            // without a trusted certificate fails the handshake.
                            sslSocket.setUseClientMode(false);
                            if (cipherSuites != null)
                            {
                                sslSocket.setEnabledCipherSuites(cipherSuites);
                            }
                            if (protocols != null)
                            {
                                sslSocket.setEnabledProtocols(protocols);
                            }
                            sslSocket.setNeedClientAuth(clientAuth);
                            return sslSocket;
                        }
                    };
                }
            };
        }
        else
        {
            // Plain variant, used when useSSL is false.
            return new RMISocketFactory()
            {
                @Override
                public ServerSocket createServerSocket(int port) throws IOException 
                {
                    return ServerSocketFactory.getDefault().createServerSocket(port, 0, addr);
                }
                
                @Override
                public Socket createSocket(String host, int port) throws IOException
                {
                    // The host argument is ignored; the connection always goes to addr at the
                    // given port.
                    return new Socket(addr, port);
                }
            };
        }
    }
    
    /**
     * @param bind Address to bind to.
     */
    public void setBind(String bind) 
    {
        if ("0.0.0.0".equals(bind))
        {
            this.bind = null;
        }
        else
        {
            this.bind = bind;
        }
    }

    public String getBind() 
    {
        if (bind == null)
        {
            return "0.0.0.0";
        }
        
        return bind;
    }
    
    /**
     * Sets the port to listen on.
     */
    public void setPort(int port) 
    {
        this.port = port;
    }

    /**
     * Port the server is listening to.
     */
    public int getPort() 
    {
        return port;
    }

    /**
     * Should the remote activation connection be secured using SSL?
     * Only the server will be authenticated by default. 
     * @see JmxSocketListener#isClientAuth()
     */
    public boolean isUseSSL() {
        return useSSL;
    }

    /**
     * Enable or disable SSL with the remote activation connection.
     * @see JmxSocketListener#setClientAuth(boolean)
     * @param useSSL Should be use SSL.
     */
    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    /**
     * Are the remote activation credentials required to login as an activated user.
     */
    public boolean isAuthenticate() {
        return authenticate;
    }

    /**
     * Enable username/password authentication. If you disable this, anyone knowing the URL can
     * access the server.
     */
    public void setAuthenticate(boolean authenticate) {
        this.authenticate = authenticate;
    }
    
    public String getPasswordFile() {
        return passwordFile;
    }

    /**
     * Filename with the password database. See {@link #setAuthenticate(boolean)}.
     */
    public void setPasswordFile(String passwordFile) {
        this.passwordFile = passwordFile;
    }

    /**
     * Filename with the access database. See {@link #setAuthenticate(boolean)}.
     */
    public String getAccessFile() {
        return accessFile;
    }

    public void setAccessFile(String accessFile) {
        this.accessFile = accessFile;
    }
    
    /**
     * The configuration entry that tells the JMX authenticator how to authenticate against LDAP.
     *
     * @return Name of the configuration entry used for LDAP.
     */
    public String getLdapConfigEntry() {
		return ldapConfigEntry;
	}

    /**
     * Set the name of the configuration entry used for LDAP.
     * @param ldapConfigEntry Name of the configuration entry.
     */
	public void setLdapConfigEntry(String ldapConfigEntry) {
		this.ldapConfigEntry = ldapConfigEntry;
	}
    
    /**
     * Should tcServer authenticate the client? If disabled, any client can talk to the server.
     */
    public boolean isClientAuth() {
        return clientAuth;
    }

    /**
     * Should tcServer only listen to authenticated clients?
     * 
     * This requires {@link JmxSocketListener#isUseSSL()} to be enabled.
     */
    public void setClientAuth(boolean clientAuth) {
        this.clientAuth = clientAuth;
    }
    
    public String[] getCipherSuites() 
    {
        // Returns a copy so callers cannot change the array that is applied to accepted sockets.
        return cipherSuites == null ? null : cipherSuites.clone();
    }
    
    /**
     * List of SSL ciphers to enable for remote activation. Comma-separated list.
     */
    public void setCipherSuites(String cipherSuites) 
    {
        // Example: "A,B" becomes {"A","B"}; a null argument resets to socket defaults.
        this.cipherSuites = parse(cipherSuites);
    }

    public String[] getProtocols() 
    {
        return protocols == null ? null : protocols.clone();
    }

    /**
     * List of SSL protocols to enable for the remote activation. Comma-separated list.
     */
    public void setProtocols(String protocols) 
    {
        this.protocols = parse(protocols);
    }
    
    public String getKeystoreFile() 
    {
        return keystoreFile;
    }
    
    /**
     * File with the keystore for this server to announce itself with.
     * 
     * Required unless default "javax.net.ssl.keyStore" system property is set.
     */
    public void setKeystoreFile(String keystoreFile) 
    {
        this.keystoreFile = keystoreFile;
    }
    
    public String getKeystorePass() 
    {
        return keystorePass;
    }
    
    /**
     * Password to open the keystore. Also in plaintext.
     * 
     * Required unless default "javax.net.ssl.keyStorePassword" system property is set.
     */
    public void setKeystorePass(String keystorePass) 
    {
        this.keystorePass = keystorePass;
    }
    
    public String getTruststoreFile() 
    {
        return truststoreFile;
    }
    
    /**
     * File with the trust store with the certificates allowed to connect to this server.
     * 
     * Optional unless {@link JmxSocketListener#setClientAuth(boolean)} is enabled. If this is
     * blank and clientAuth is enabled, then the default "javax.net.ssl.trustStore" system 
     * property is used.
     */
    public void setTruststoreFile(String truststoreFile) 
    {
        this.truststoreFile = truststoreFile;
    }
    
    public String getTruststorePass() 
    {
        return truststorePass;
    }

    /**
     * Required only if a truststoreFile is specified.
     * 
     * If this is blank, then the default "javax.net.ssl.trustStorePassword" system property is used.
     */
    public void setTruststorePass(String truststorePass) 
    {
        this.truststorePass = truststorePass;
    }
    
    public boolean isUseJdkClientFactory() 
    {
        return useJdkClientFactory;
    }

    public void setUseJdkClientFactory(boolean useJdkClientFactory) 
    {
        this.useJdkClientFactory = useJdkClientFactory;
    }

    /**
     * Splits on commas without trimming. "a, b" yields "a" and " b", empty pieces as in "a,,b" are
     * dropped, and an empty string gives an empty array rather than null.
     */
    protected String[] parse(String s) 
    {
        if (s == null) 
        {
            return null;
        }
        
        StringTokenizer tokenizer = new StringTokenizer(s, ",");
        // The token count sizes the array exactly, so every slot is filled by the loop.
        String[] result = new String[tokenizer.countTokens()];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = tokenizer.nextToken();
        }

        return result;
    }
}
