/*
 * Exposes the platform MBean server over RMI for a Catalina lifecycle, as a listener that reacts
 * to init, stop and after_destroy events. init creates an RMI registry and a JMX connector server
 * that share one port, one bind address and one pair of socket factories, optionally SSL-wrapped
 * and password-authenticated. The registry field doubles as the "already started" flag, so
 * repeated init events do nothing. stop closes only the connector server, while destroy unexports
 * the registry and frees the port. Configuration setters must run before init, because init reads
 * the fields once to build the factories and the service URL.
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

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Jmx Listener.
 * 
 */
public class JmxSocketListener implements LifecycleListener {
    /**
     * JDK property holding the hostname that RMI writes into exported stubs; init forces it to the
     * bind address so remote clients call back to that host.
     */
    private static final String SERVER_HOSTNAME = "java.rmi.server.hostname";
    /**
     * JDK property that makes RMI object identifiers random rather than sequential; init always
     * forces it to true.
     */
    private static final String RANDOM_IDS = "java.rmi.server.randomIDs";
	protected static final Log log = LogFactory.getLog(JmxSocketListener.class);
	
	// RMI variables
    protected String bind = "localhost";   
    /**
     * Used both for the registry and for the exported connector objects, so a single port has to
     * be opened for remote JMX.
     */
    protected int port = -1;
    
    // SSL variables
    protected boolean useSSL = false;
    /**
     * When true, init adds password and access file settings to the connector environment.
     */
    protected boolean authenticate = false;
    
    
    // Global variables
    protected Registry registry = null;
    /**
     * Non-null only between a successful init and the next stop.
     */
    protected JMXConnectorServer jmxServer = null;

    // username/password authentication variables
    protected String passwordFile = null;
    protected String accessFile = null;
    
    // cipher-related variables
    protected boolean clientAuth = false;
    protected String[] cipherSuites = null;
    protected String[] protocols = null;
    /**
     * Only consulted when useSSL is true; false selects the custom client factory if a keystore or
     * truststore is configured.
     */
    protected boolean useJdkClientFactory = true;

    // keystore/truststore variables
    protected String keystoreFile = null;
    protected String keystorePass = null;
    protected String truststoreFile = null;
    protected String truststorePass = null;
    
	
    
    /**
     * Both init event names route to init, which is idempotent through its registry check, so
     * receiving both events starts the server only once.
     */
    public void lifecycleEvent(LifecycleEvent event) {
        if("after_init".equals(event.getType()) || "init".equals(event.getType())) {
        	init();
        } else if (event.getType() == Lifecycle.STOP_EVENT) {
        	stop();
        } else if ("after_destroy".equals(event.getType())) {
        	destroy();
        }
    }

    /**
     * Stops the server.
     */
    protected void stop() {
        // Exceptions are logged, not rethrown, so a failing JMX shutdown does not abort the rest
        // of the container lifecycle.
        try {
            if (jmxServer != null) {
            	jmxServer.stop();
            	jmxServer = null;
            }
        } catch (Exception ex) {
            log.error("Unable to stop the remote JMX registry.", ex);
        }
    }

    /**
     * Releases the naming service and its port.
     */
    protected void destroy() {
        try {
            if (registry != null) {
            	// Forced unexport closes the registry even while calls are in progress, releasing
            	// the listening port.
            	UnicastRemoteObject.unexportObject(registry, true);
            	registry = null;
            }
        } catch (Exception ex) {
            log.error("Unable to stop the remote JMX registry.", ex);
        }
    }
	
    /**
     * Initializes the listener, if not already initialized, by firing up a naming service.
     */
    protected void init() {
    	try {
    		// A registry left over from an earlier init means everything is already running;
    		// nothing here retries after a failure, because any exception falls to the catch
    		// below.
    		if (registry == null) {
                long t1 = System.nanoTime();

                // Both system properties are set before any object is exported, since RMI reads
                // them when stubs are created.
                setRandomIds();
                setServerHostName(bind);

                InetAddress addr = (bind != null) ? InetAddress.getByName(bind) : null;
                
                RMIClientSocketFactory clientSocketFactory = getClientSocketFactory(addr);
                RMIServerSocketFactory serverSocketFactory = getServerSocketFactory(addr);

                // The registry and the connector server below get the same server factory, so both
                // listen on the same address with the same SSL settings.
                registry = LocateRegistry.createRegistry(port, clientSocketFactory, serverSocketFactory);

            	HashMap<String, Object> env = new HashMap<String, Object>();
            	env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, serverSocketFactory);
            	
            	// Left out when useSSL is false, so the connector uses RMI's default client
            	// sockets.
            	if (clientSocketFactory != null) {
                	env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, clientSocketFactory);
                	// Lets the JNDI RMI provider reach the registry through the same SSL client
                	// factory when the connector binds itself under the URL below.
                	env.put("com.sun.jndi.rmi.factory.socket", clientSocketFactory);
            	}
            	
            	if (authenticate) {
					// Encoded passwords are checked first: the custom authenticator decodes them,
					// while the standard password file property expects plain text.
					if (hasEncodedPasswords(passwordFile)) {
						// use the custom authenticator if any encoded passwords are found
	            		env.put(RMIConnectorServer.AUTHENTICATOR, new JmxAuthenticator(new File(passwordFile)));
					} else {
	                	env.put("jmx.remote.x.password.file", passwordFile);
					}	                	
	                env.put("jmx.remote.x.access.file", accessFile);
            	}
            	
                String hostname = (addr != null) ? addr.getHostName() : "localhost";
                JMXServiceURL jmxurl = new JMXServiceURL(
	                    new StringBuilder("service:jmx:rmi://").append(hostname).append(":").append(port)
	                        .append("/jndi/rmi://").append(hostname).append(":").append(port).append("/jmxrmi").toString());

	            jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxurl, env, ManagementFactory.getPlatformMBeanServer());
	            jmxServer.start();
	            
	            // Nanoseconds are divided by 1,000,000 to log milliseconds, e.g. 250,000,000 ns is
	            // logged as 250 ms.
	            long t2 = System.nanoTime();
	            log.info(new StringBuilder("Started up JMX registry on ").append(bind).append(":").append(port)
	            	.append(" in ").append((t2 - t1) / 1000000).append(" ms").toString());
            }
    	} catch (Exception ex) {
    		// Any failure, including an unresolved bind host or an unusable port, is only logged,
    		// leaving the server running without remote JMX.
    		log.error("Unable to expose the remote JMX registry.", ex);
    	}
    }
    
	/**
	 * A null host name leaves the property untouched; a differing earlier value is overridden, but
	 * first it is logged.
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
	 * Warns only when an existing value parses as false; a value already "true" is replaced
	 * silently.
	 */
	private void setRandomIds() {
		String value = System.getProperty(RANDOM_IDS);
		if (value != null && !Boolean.valueOf(value)) {
			log.warn(String.format("System property '%s' has been set to '%s'. This value will be overriden with 'true'", RANDOM_IDS, value));
		}
		System.setProperty(RANDOM_IDS, Boolean.toString(true));
	}
	
	/**
	 * Returns false rather than throwing for a null, blank, missing, unreadable or non-regular
	 * file, so init then falls back to the standard password file property.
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
		
		// Each parsed line is an array of fields; the second field is the password, and lines with
		// fewer than two fields are skipped.
		for (String accounts[] : JmxAuthenticator.getFileContents(f)) {
			if (accounts.length < 2) {
				continue;
			}
			String password = accounts[1];
			if (password != null && password.startsWith("s2enc://")) {
				return true;
			}
		}
		return false;
	}
    
	/**
	 * Retrieve the SSL Context for the server-side, built from the
	 * configured keystore and truststore.
	 */
	protected SSLContext getSSLContext() throws Exception {
		// Built from the same four store settings as the custom client factory, so both sides can
		// share one key and trust configuration.
		return CustomSslClientFactory.getSSLContext(keystoreFile, keystorePass, truststoreFile, truststorePass);
	}
	
	
	/**
	 * Retrieve the RMIClientSocketFactory. Returns null if useSSL is false.
	 * If useJdkClientFactory is false and a keystoreFile or truststoreFile is
	 * set, a custom factory derived from the keystoreFile and truststoreFile
	 * will be returned. Otherwise a JDK-provided SslRMIClientSocketFactory is
	 * returned.
	 */
	protected RMIClientSocketFactory getClientSocketFactory(InetAddress addr) throws Exception {
		// Generate the client factory
		RMIClientSocketFactory clientSocketFactory = null;
		if (useSSL) {
            if (!useJdkClientFactory && (keystoreFile != null || truststoreFile != null)) {
            	clientSocketFactory = new CustomSslClientFactory(keystoreFile, keystorePass, truststoreFile, truststorePass, addr);
            } else {
            	// Each JDK SSL property is set only when still unset, so values given on the
            	// command line take precedence over this listener's settings.
            	if (keystoreFile != null && System.getProperty("javax.net.ssl.keyStore") == null) {
                	System.setProperty("javax.net.ssl.keyStore", keystoreFile);
                }

                if (keystorePass != null && System.getProperty("javax.net.ssl.keyStorePassword") == null) {
                	System.setProperty("javax.net.ssl.keyStorePassword", keystorePass);
                }

                if (truststoreFile != null&& System.getProperty("javax.net.ssl.trustStore") == null) {
                	System.setProperty("javax.net.ssl.trustStore", truststoreFile);
            	}

                if (truststorePass != null && System.getProperty("javax.net.ssl.trustStorePassword") == null) {
                	System.setProperty("javax.net.ssl.trustStorePassword", truststorePass);
                }

            	// This factory relies on the JVM's default SSL socket factory, which takes its
            	// stores from the javax.net.ssl properties set above.
            	clientSocketFactory = new SslRMIClientSocketFactory();
            }
            
		}
		return clientSocketFactory;
	}
	
	
	/**
	 * Retrieve the RMIServerSocketFactory. This will return a plain
	 * socket factory bound to the given address if useSSL is false.
	 * Otherwise, it will return a factory whose server sockets wrap
	 * accepted connections in SSL sockets using the provided
	 * cipherSuites, protocols and clientAuth settings. Note that the
	 * keystoreFile/truststoreFile settings also affect the resulting
	 * factory.
	 */
	protected RMIServerSocketFactory getServerSocketFactory(InetAddress addr) throws Exception {
		// Generate the server factory
		if (useSSL) {
			// Built once per call, then shared by every server socket this factory creates.
			final SSLContext ctx = getSSLContext();

			// Create an SSL factory
			return new SslRMIServerSocketFactory(cipherSuites, protocols, clientAuth) {
				public ServerSocket createServerSocket(int port) throws IOException {
					final SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
					
					// A backlog of 0 asks for the platform default, and addr restricts listening
					// to the bind address, or to all interfaces when it is null.
					return new ServerSocket(port, 0, addr) {
						@Override
						public Socket accept() throws IOException {
							// The connection is accepted as plain TCP and then layered with SSL,
							// so the handshake happens on the accepted socket, not in the
							// listener.
							Socket socket = super.accept();

							SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(
									socket,
									socket.getInetAddress().getHostName(),
									socket.getPort(),
									true);

							// Server mode is required because the accepted side answers the
							// client's handshake.
							sslSocket.setUseClientMode(false);
							
			                if (cipherSuites != null) {
			                	sslSocket.setEnabledCipherSuites(cipherSuites);
			                }

			                if (protocols != null) {
			                	sslSocket.setEnabledProtocols(protocols);
			                }

			                // With clientAuth true, the handshake fails unless the client presents
			                // a certificate the trust store accepts.
			                sslSocket.setNeedClientAuth(clientAuth);

			                return sslSocket;
						}
					};
				}
			};
		} else {
			// The plain factory still binds to the configured address, unlike RMI's default, which
			// listens on all interfaces.
			return new RMISocketFactory() {
				@Override
				public ServerSocket createServerSocket(int port) throws IOException {
					return ServerSocketFactory.getDefault().createServerSocket(port, 0, addr);
				}
				
				@Override
				public Socket createSocket(String host, int port) throws IOException {
					// Outgoing connections go to addr on the given port, whatever host name is
					// passed in.
					return new Socket(addr, port);
				}
			};
		}
	}
	
	
    // -------------------------------------------------------------------------
    //  Accessor methods
    // -------------------------------------------------------------------------
    
    /**
     * Returns the server address.
     * 
     * @return Server address.
     */
    public String getBind() {
        return (bind != null) ? bind : "0.0.0.0";
    }

    /**
     * Sets the server address.
     * 
     * @param bind The server address.
     */
    public void setBind(String bind) {
        if ("0.0.0.0".equals(bind)) {
            this.bind = null;
        } else {
            this.bind = bind;
        }
    }

    /**
     * Returns the server port.
     * 
     * @return Server port.
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the server port.
     * 
     * @param port The server port.
     */
    public void setPort(int port) {
        this.port = port;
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
	
	public boolean isClientAuth() {
		return clientAuth;
	}
	
	public void setClientAuth(boolean clientAuth) {
		this.clientAuth = clientAuth;
	}
	
	public String[] getCipherSuites() {
		return cipherSuites.clone();
	}
	
	public void setCipherSuites(String cipherSuites) {
		// The comma-separated string is split into the array that is applied to each accepted SSL
		// socket.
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
		this.keystoreFile = keystoreFile;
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

	public void setTruststoreFile(String truststoreFile) {
		this.truststoreFile = truststoreFile;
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
	 * Splits on commas without trimming, so "TLSv1.2,TLSv1.3" gives two entries but "a, b" gives
	 * "a" and " b"; an empty string or ",," gives an empty array, and null stays null, which
	 * leaves the SSL defaults in place.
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
}
