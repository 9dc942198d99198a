/*
 * Builds a Jasypt password-based string encryptor from a key and JVM system properties, then
 * encrypts and decrypts strings with it. The constructor does all setup, so encrypt and decrypt
 * can be used once it returns. The algorithm, iteration count, provider class and jar path each
 * fall back to a default when their property is unset. The provider class is loaded from that jar
 * through a new URLClassLoader, which also becomes the thread's context class loader. Catalina
 * placeholders in the jar path are expanded by getProperty.
 */
package com.velrerix.tcserver.security;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public class TcDecoder  implements Decoder {
    
    private static final String DEFAULT_ALGORITHM = "PBEWITHSHA256AND128BITAES-CBC-BC";
    /**
     * Kept as a String to match System.getProperty; it is parsed when the encryptor is set up, so
     * a non-numeric value makes the constructor throw NumberFormatException.
     */
    private static final String DEFAULT_ITERATIONS = "1000"; 
    private static final String DEFAULT_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";
    private static final String DEFAULT_CLASSPATH = "${catalina.home}/lib/security/com.velrerix.org.bouncycastle.jce-1.46.0.jar";

    protected static final Log log = LogFactory.getLog(TcDecoder.class);
    
    /**
     * Property names are the class name plus a suffix, for example
     * com.velrerix.tcserver.security.TcDecoder.algorithm.
     */
    protected static final String algorithm_property = TcDecoder.class.getName() + ".algorithm";
    protected static final String iterations_property = TcDecoder.class.getName() + ".iterations";
    protected static final String provider_property = TcDecoder.class.getName() + ".provider";
    protected static final String classpath_property = TcDecoder.class.getName() + ".classpath";
    
    private StandardPBEStringEncryptor encryptor;
    

    public TcDecoder(String key) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        initCiphers(key);
    }


    private void initCiphers(String key) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        
        encryptor = new StandardPBEStringEncryptor();
        
        String algorithm = System.getProperty(algorithm_property, DEFAULT_ALGORITHM);
        String iterations = System.getProperty(iterations_property, DEFAULT_ITERATIONS);
        String provider = System.getProperty(provider_property, DEFAULT_PROVIDER);
        
        //Make sure catalina_home and catalina_base are resolved
        String classpath = getProperty(classpath_property, DEFAULT_CLASSPATH);
        
        // The existing context loader becomes the parent, so classes it can see still resolve
        // through the new loader.
        ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();
        
        try {
            log.info("Adding classpath: " + classpath + " to classloader");
            URLClassLoader urlClassLoader = new URLClassLoader(new URL[] {new File(classpath).toURL()}, currentThreadClassLoader);
          
            Thread.currentThread().setContextClassLoader(urlClassLoader);

            // loadClass asks the parent first and only then the jar; newInstance needs a public
            // no-argument constructor, and the cast throws ClassCastException if the class is not
            // a Provider.
            Class<?> p = urlClassLoader.loadClass(provider);
            encryptor.setProvider((Provider) p.newInstance());
            encryptor.setAlgorithm(algorithm);
            encryptor.setKeyObtentionIterations(Integer.parseInt(iterations));
            encryptor.setPassword(key);
        } catch (MalformedURLException e) {
            log.error(e);
        }

    }

    public String encrypt(String s) throws BadPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException, IOException {
        return encryptor.encrypt(s);
    }

    public String decrypt(String s) throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException,
            IOException {
        return encryptor.decrypt(s);
    }
    
    /**
     * With catalina.home=/opt/tomcat, the default path becomes /opt/tomcat/lib/security/...jar; if
     * catalina.home is unset the placeholder becomes empty, giving /lib/security/...jar.
     */
    private String getProperty(String key, String def){
        String value = System.getProperty(key, def);
        if(value.contains("${catalina.home}")){
            String catalinaHome = System.getProperty("catalina.home", "");
            value = value.replace("${catalina.home}", catalinaHome);
        }      
        if(value.contains("${catalina.base}")){
            String catalinaBase = System.getProperty("catalina.base", "");
            value = value.replace("${catalina.base}", catalinaBase);
        }    
        return value;
    }
}
