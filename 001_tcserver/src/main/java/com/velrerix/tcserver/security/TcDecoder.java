package com.velrerix.tcserver.security;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Encrypts and decrypts strings with a Jasypt password based encryptor and a security provider, both loaded
 * from the jars in lib/security.
 */
public class TcDecoder implements Decoder {
 
    /**
     * These defaults apply unless the matching system properties are set.
     */
    private static final String DEFAULT_ALGORITHM = "PBEWITHSHA256AND128BITAES-CBC-BC";
    private static final String DEFAULT_ITERATIONS = "1000";
    private static final String DEFAULT_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";
    private static final String LIB_SECURITY = "${catalina.home}/lib/security";
    /**
     * Exactly one file in lib/security must match this pattern. Zero matches or several matches
     * make findPathToJar throw.
     */
    private static final Pattern DEFAULT_PROVIDER_CLASSPATH = Pattern.compile("bcprov-jdk15on-(.*).jar");
    private static final String ENCRYPTOR = "org.jasypt.encryption.pbe.StandardPBEStringEncryptor";
    private static final Pattern ENCRYPTOR_CLASSPATH = Pattern.compile("jasypt-(.*).jar");
    
    protected static final Log log = LogFactory.getLog(TcDecoder.class);

    /** Property name for overriding the algorithm used to decrypt passwords. */
    protected static final String ALGORITHM_PROPERTY = TcDecoder.class.getName() + ".algorithm";

    /** Property name for overriding the iterations used to decrypt passwords. */
    protected static final String ITERATIONS_PROPERTY = TcDecoder.class.getName() + ".iterations";

    /** Property name for overriding the provider class name used to decrypt passwords. */
    protected static final String PROVIDER_PROPERTY = TcDecoder.class.getName() + ".provider";

    /** Property name for overriding the provider class path used to decrypt passwords. */
    protected static final String CLASSPATH_PROPERTY = TcDecoder.class.getName() + ".classpath";
    
    /**
     * Kept as Object and called by reflection, because the class is reachable only through the
     * child class loader.
     */
    private Object encryptor;
    
    public TcDecoder(final String key) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException, TcDecoderException  {
        initCiphers(key);
    }

    /**
     * The context class loader is swapped while the classes load, and it is always restored in
     * finally. Both child loaders use the original loader as parent, so the provider reaches the
     * encryptor typed as java.security.Provider.
     */
    private void initCiphers(final String key) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException, TcDecoderException {
        // take note of the current thread class loader
        ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();
        
        log.info("Initializing ciphers");
        
        try {
            final File libSecurity = new File(getProperty(null, LIB_SECURITY));

            // get the path to the jasypt jar file
            final String encryptorClasspath = findPathToJar(libSecurity, ENCRYPTOR_CLASSPATH);
            
            // create a new URLClassLoader delegate that adds the jasypt jar
            log.debug("Adding classpath: " + encryptorClasspath + " to classloader");
            URLClassLoader encryptorUrlClassLoader = new URLClassLoader(new URL[] {
                    new File(encryptorClasspath).toURI().toURL() }, currentThreadClassLoader);

            // change the thread class loader
            Thread.currentThread().setContextClassLoader(encryptorUrlClassLoader);
                        
            // get the StandardPBEStringEncryptor class
            final Class<?> encryptorClass = encryptorUrlClassLoader.loadClass(ENCRYPTOR);

            // create a new instance of that class
            encryptor = encryptorClass.newInstance();

            final String algorithm = System.getProperty(ALGORITHM_PROPERTY, DEFAULT_ALGORITHM);
            final String iterations = System.getProperty(ITERATIONS_PROPERTY, DEFAULT_ITERATIONS);
            final String provider = System.getProperty(PROVIDER_PROPERTY, DEFAULT_PROVIDER);

            // A path given here may use ${catalina.home} or ${catalina.base}. An empty value means
            // lib/security is searched.
            String providerClasspath = getProperty(CLASSPATH_PROPERTY, "");

            // If CLASSPATH is not specified, attempt to locate it.
            if (providerClasspath == null || providerClasspath.isEmpty()) {
                providerClasspath = findPathToJar(libSecurity, DEFAULT_PROVIDER_CLASSPATH);
            }

            // create a new URLClassLoader delegate that adds the providerClasspath
            try {
                log.debug("Adding classpath: " + providerClasspath + " to classloader");
                URLClassLoader providerUrlClassLoader = new URLClassLoader(new URL[] {
                        new File(providerClasspath).toURI().toURL() }, currentThreadClassLoader);

                // change the thread class loader
                Thread.currentThread().setContextClassLoader(providerUrlClassLoader);

                // load the provider class
                final Class<?> providerClass = providerUrlClassLoader.loadClass(provider);

                // set Provider object for encryptor
                Method setProviderMethod = encryptor.getClass().getMethod("setProvider", java.security.Provider.class);
                setProviderMethod.invoke(encryptor, (Provider) providerClass.newInstance());

                // set algorithm for encryptor
                Method setAlgorithmMethod = encryptor.getClass().getMethod("setAlgorithm", String.class);
                setAlgorithmMethod.invoke(encryptor, algorithm);

                // set iterations for encryptor
                Method setKeyObtentionIterationsMethod = encryptor.getClass().getMethod("setKeyObtentionIterations", int.class);
                // A non-numeric iterations property throws NumberFormatException, which is not
                // caught here and leaves the constructor.
                setKeyObtentionIterationsMethod.invoke(encryptor, Integer.valueOf(iterations));

                // set password for encryptor
                Method setPasswordMethod = encryptor.getClass().getMethod("setPassword", String.class);
                // The three exceptions below are logged and not rethrown. The constructor then
                // returns with only the setters that ran before the failure applied.
                setPasswordMethod.invoke(encryptor, key);
            } catch (MalformedURLException e) {
                // log the providerClasspath URL exception message
                log.error(e);
            } catch (NoSuchMethodException e) {
                // log the method exception message
                log.error(e);
            } catch (InvocationTargetException e) {
                // log the target exception message
                log.error(e);
            }
        } catch (MalformedURLException e) {
            // log the libSecurity exception message
            log.error(e);
        } finally {
         // reset the thread class loader to the one that was originally used
            Thread.currentThread().setContextClassLoader(currentThreadClassLoader);
        }
    }

    @Override
    public String encrypt(String s) throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException {
        // Exceptions thrown by the encryptor itself arrive wrapped in InvocationTargetException.
        Method method = encryptor.getClass().getMethod("encrypt", String.class);
        return (String)method.invoke(encryptor, s);
    }
    
    @Override
    public String decrypt(String s) throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, IOException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method method = encryptor.getClass().getMethod("decrypt", String.class);
        return (String)method.invoke(encryptor, s);
    }

    /**
     * A null key uses def unchanged. An unset catalina.home or catalina.base expands to "". For
     * example, "${catalina.home}/lib/security" with home "/opt/tc" becomes "/opt/tc/lib/security".
     */
    private String getProperty(String key, String def) {
        String value = def;
        if (key != null) {
            value = System.getProperty(key, def);
        }

        if (value.contains("${catalina.home}")) {
            final String catalinaHome = System.getProperty("catalina.home", "");
            value = value.replace("${catalina.home}", catalinaHome);
        }

        if (value.contains("${catalina.base}")) {
            final String catalinaBase = System.getProperty("catalina.base", "");
            value = value.replace("${catalina.base}", catalinaBase);
        }

        return value;
    }

    /**
     * Given a directory and a regex, attempt to locate exactly 1 matching jar file.
     *
     * @param directory
     * @param regex
     * @return the cannonical path to the jar file
     * @throws IOException
     * @throws TcDecoderException if no jar file is found or more than one jar file is found.
     */
    public static String findPathToJar(final File directory, final Pattern regex) throws IOException, TcDecoderException {
        // The checks run in this order, so the message names the first condition that fails.
        if (!directory.exists()) {
            throw new TcDecoderException(directory.getCanonicalPath() + " does not exist");
        } else if (!directory.isDirectory()) {
            throw new TcDecoderException(directory.getCanonicalPath() + " is not a directory");
        } else if (!directory.canRead()) {
            throw new TcDecoderException(directory.getCanonicalPath() + " is not readable");
        }

        File[] matches = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return regex.matcher(file.getName()).matches();
            }
        });

        // listFiles returns null on an I/O error, which is reported the same way as no match.
        if (matches == null || matches.length == 0) {
            throw new TcDecoderException("Unable to locate a match for " + regex.toString() + " in " + directory.getCanonicalPath());
        } else if (matches.length > 1) {
            throw new TcDecoderException("More than one match for " + regex.toString() + " in " + directory.getCanonicalPath());
        } else {
            // The canonical path resolves "." and ".." and symbolic links.
            return matches[0].getCanonicalPath();
        }
    }

}
