/*
 * Opens RMI client sockets over SSL to reach a JMX connector, always connecting to the address
 * fixed at construction and ignoring the host the caller asks for. Each createSocket call builds a
 * fresh SSLContext from the stored key store and trust store settings through getSSLContext.
 * There, any null setting falls back to the matching javax.net.ssl system property. equals and
 * hashCode cover all settings, so factories configured alike compare equal.
 */
package com.velrerix.tcserver.serviceability.rmi;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.rmi.ssl.SslRMIClientSocketFactory;

/**
 * Used to establish an SSL connection to a tcServer process that is
 * hosting the JMX MBean. Sockets are always opened to the configured
 * address, regardless of the host requested.
 *
 */
public class CustomSslClientFactory extends SslRMIClientSocketFactory {

    /**
     * Generated ID
     */
    private static final long serialVersionUID = -8115737325797077838L;
    /**
     * Address every socket connects to, whatever host createSocket receives; equals and hashCode
     * allow it to be null.
     */
    protected final InetAddress addr;
    /**
     * Key store path, then key store password, trust store path and trust store password below,
     * passed unchanged to getSSLContext; null means use the system property.
     */
    protected String ksf;
    protected String ksp;
    protected String tsf;
    protected String tsp;
    /**
     * Key store type, also used for the trust store; the shorter constructor leaves it null, so
     * the javax.net.ssl.keyStoreType property or the platform default applies.
     */
    protected String kst;

    public CustomSslClientFactory(String ksf, String ksp, String tsf, String tsp, InetAddress addr) {
        super();
        this.addr = addr;
        this.ksf = ksf;
        this.ksp = ksp;
        this.tsf = tsf;
        this.tsp = tsp;
    }

    public CustomSslClientFactory(String ksf, String ksp, String tsf, String tsp, String kst, InetAddress addr) {
        super();
        this.addr = addr;
        this.ksf = ksf;
        this.ksp = ksp;
        this.tsf = tsf;
        this.tsp = tsp;
        this.kst = kst;
    }

    /* (non-Javadoc)
     * @see java.rmi.server.RMIClientSocketFactory#createSocket(java.lang.String, int)
     */
    public Socket createSocket(String host, int port) throws IOException {
        // The context is rebuilt and the store files reread on every call. Other failures, such as
        // a wrong password or missing algorithm, are wrapped in an IOException with the original
        // as cause, because IOException is the only checked exception this method may throw.
        try {
            SSLContext ctx = getSSLContext(ksf, ksp, tsf, tsp, kst);
            return ctx.getSocketFactory().createSocket(addr, port);
        } catch (Exception x) {
            if (x instanceof IOException) throw (IOException)x;
            IOException iox = new IOException(x.getMessage());
            iox.initCause(x);
            throw iox;
        }
    }
    
    /**
     * Retrieve the SSLContext that the connector will select.
     * @return SSLContext
     * @exception Exception if an error occurs
     */
    public static SSLContext getSSLContext(String ksf, String ksp, String tsf, String tsp)
        throws Exception {
        
        // A null type makes the five-argument overload use the system property or the platform
        // default key store type.
        return getSSLContext(ksf, ksp, tsf, tsp, null);
    }

    /**
     * Retrieve the SSLContext that the connector will select.
     * @return SSLContext
     * @exception Exception if an error occurs
     */
    public static SSLContext getSSLContext(String ksf, String ksp, String tsf, String tsp, String kst)
        throws Exception {

        // Each non-null argument wins; null falls back to the standard javax.net.ssl property,
        // with passwords defaulting to empty and the type to KeyStore.getDefaultType().
        String keyStore = ksf == null ? System.getProperty("javax.net.ssl.keyStore") : ksf;
        String keyStorePassword = ksp == null ? System.getProperty("javax.net.ssl.keyStorePassword", "") : ksp;
        String keyStoreType = kst == null ? System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()) : kst;
        String trustStore = tsf == null ? System.getProperty("javax.net.ssl.trustStore") : tsf;
        String trustStorePassword = tsp == null ? System.getProperty("javax.net.ssl.trustStorePassword", "") : tsp;
        
        // An empty password becomes a null char array, so KeyStore.load and KeyManagerFactory.init
        // receive no password.
        char[] keyStorePasswd = null;
        if (keyStorePassword.length() != 0)
            keyStorePasswd = keyStorePassword.toCharArray();

        char[] trustStorePasswd = null;
        if (trustStorePassword.length() != 0)
            trustStorePasswd = trustStorePassword.toCharArray();

        // Only the key store is required; with neither an argument nor the system property the
        // call fails before any file is opened.
        if (keyStore == null)
        	throw new IllegalArgumentException("Key store not specified. Check for a missing configuration attribute named keystoreFile or similar.");
        
        // Load the keystore and initialize the key manager
        KeyStore ks = KeyStore.getInstance(keyStoreType);
        FileInputStream ksfis = new FileInputStream(keyStore);
        try {
            ks.load(ksfis, keyStorePasswd);
        } finally {
            ksfis.close();
        }
        
        KeyManagerFactory kmf =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, keyStorePasswd);

        // Load the trust store and initialize the trust manager 
        KeyStore ts = null;
        // The trust store is read with the key store type; without one, ts stays null and
        // TrustManagerFactory.init(null) uses the provider's default trust source.
        if (trustStore != null) {
            ts = KeyStore.getInstance(keyStoreType);
            FileInputStream tsfis = new FileInputStream(trustStore);
            try {
                ts.load(tsfis, trustStorePasswd);
            } finally {
                tsfis.close();
            }
        }

        TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);

        SSLContext ctx = SSLContext.getInstance("SSL");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash and folds in each setting with the multiplier 31,
        // treating null as 0, matching the fields equals compares.
        int result = super.hashCode();
        result = prime * result + ((addr == null) ? 0 : addr.hashCode());
        result = prime * result + ((ksf == null) ? 0 : ksf.hashCode());
        result = prime * result + ((ksp == null) ? 0 : ksp.hashCode());
        result = prime * result + ((kst == null) ? 0 : kst.hashCode());
        result = prime * result + ((tsf == null) ? 0 : tsf.hashCode());
        result = prime * result + ((tsp == null) ? 0 : tsp.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The superclass check runs first, then an exact class match so subclasses never compare
        // equal; each field is then compared null-safely.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        CustomSslClientFactory other = (CustomSslClientFactory) obj;
        if (addr == null) {
            if (other.addr != null)
                return false;
        } else if (!addr.equals(other.addr))
            return false;
        if (ksf == null) {
            if (other.ksf != null)
                return false;
        } else if (!ksf.equals(other.ksf))
            return false;
        if (ksp == null) {
            if (other.ksp != null)
                return false;
        } else if (!ksp.equals(other.ksp))
            return false;
        if (kst == null) {
            if (other.kst != null)
                return false;
        } else if (!kst.equals(other.kst))
            return false;
        if (tsf == null) {
            if (other.tsf != null)
                return false;
        } else if (!tsf.equals(other.tsf))
            return false;
        if (tsp == null) {
            if (other.tsp != null)
                return false;
        } else if (!tsp.equals(other.tsp))
            return false;
        return true;
    }
}
