package com.velrerix.tcserver.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.tomcat.util.digester.Digester;

/**
 * This lifecycle listener allows you to set system properties from settings
 * in a file. Each file is registered through a property "file.x", where x is
 * its index. The files are processed in the order of their index, and every
 * property will be processed in the order they are stored inside the file.
 * In symbol the call chain will be:<br>
 * <code>
 * ....
 *  setProperty( "file.1", "/file1")
 *  setProperty( "file.2", "/file2")
 *  setProperty( "file.3", "/file3")
 *  ....
 * </code>
 * 
 * Representing this files:<br>
 * /file1<br>
 * a=1<br>
 * b=2<br>
 * /file2<br>
 * a=3<br>
 * b=4<br>
 * /file3<br>
 * a=5<br>
 * b=6<br>
 * 
 * This will result in the following system properties after the files are 
 * processed: a=5 and b=6
 * 
 * All the files will be processed at the lifecycle event "before_init",
 * or when the property "trigger" is set.
 */
public class SystemProperties implements LifecycleListener {
    protected static final Log log = LogFactory.getLog( SystemProperties.class );

    /**
     * The files to be processed, indexed by the x of their property "file.x".
     * Its length is the maximum number of possible files.
     */
    protected File[] files = new File[1000];

    /**
     * When set, system properties that already exist are not overridden
     * by the properties inside the files.
     */
    private boolean immutable;

    public boolean isImmutable() {
        return immutable;
    }

    public void setImmutable(boolean value) {
        this.immutable = value;
    }

    @Override
    public void lifecycleEvent(LifecycleEvent le) {
        // Only before_init triggers processing here. All other events are ignored.
        if (Lifecycle.BEFORE_INIT_EVENT.equals(le.getType())) {
            processFiles();
        }
    }

    /**
     * Returns true in every case. Rejected names and files are only logged, so configuration never
     * fails on a bad entry.
     */
    public boolean setProperty(Object name, Object value) {
        String sname = (String)name;
        String svalue = (String)value;
        
        String prefix = "file.";
        if ( log.isDebugEnabled() ) {
            log.debug("Processing property:["+name+":"+value+"]");
        }
        if ( (sname == null) || !sname.startsWith(prefix) ) {
            // "trigger" processes the files registered so far, and its value is ignored. Each
            // trigger, and before_init, processes every registered file again, not only newly
            // added ones.
            if ( "trigger".equals(sname) ) {
                processFiles();
            } else {
                log.warn("Invalid property(" + sname + "), must start with 'file'.");
            }
        } else if ( sname != null ) {
            if ( svalue != null ) {
                File f = new File(svalue);
                // The file is checked only at registration. If it becomes unreadable later, that
                // shows up as an error logged from processFiles.
                if ( !f.exists() ) {
                    log.warn("File(" + svalue + ") does not exist.");
                } else if ( !f.isFile() ) {
                    log.warn("File(" + svalue + ") is not a file (java.io.File.isFile()).");
                } else if ( !f.canRead() ) {
                    log.warn("File(" + svalue + ") is not readable.");
                } else {
                    // For example, "file.12" gives index 12. "file.a", "file." or "file.-1" leave
                    // -1 and are rejected. Valid indexes are 0 to 999.
                    String index = sname.substring(prefix.length());
                    int idx = -1;
                    try {
                        idx = Integer.parseInt(index);
                    } catch (Exception ignore) {
                    }
                    if ( idx >= 0 ) {
                        if ( idx >= files.length ) {
                            log.warn("File(" + svalue + ") has a too large index:" + index);
                        } else if ( files[idx] != null ) {
                            // The first file registered for an index wins. Later ones with the
                            // same index are rejected.
                            log.warn("File(" + svalue + ") has a non unique index:" + index);
                        } else {
                            files[idx] = f;
                        }
                    } else {
                        log.warn("File(" + svalue + ") has an invalid index:" + index);
                    }
                }
            } else {
                log.warn("File name cannot be null for property(" + sname + ")");
            }
        }
        return true;
    }

    public void processFiles() {
        // Resolves ${...} against live system properties. Because values are set as each line is
        // read, a line can refer to a key set by an earlier line or file.
        IntrospectionUtils.PropertySource[] source = new IntrospectionUtils.PropertySource[] { new SystemPropertySource() };
        // use the same configured system property source if any
        if ( System.getProperty("org.apache.tomcat.util.digester.PROPERTY_SOURCE") != null ) {
            String className = System.getProperty("org.apache.tomcat.util.digester.PROPERTY_SOURCE");
            if ( className != null ) {
                IntrospectionUtils.PropertySource[] sources = new IntrospectionUtils.PropertySource[2];
                sources[1] = source[0];
                ClassLoader[] cls = new ClassLoader[] { Digester.class.getClassLoader(),
                        Thread.currentThread().getContextClassLoader() };
                boolean initialized = false;
                for (int i = 0; i < cls.length && !initialized; i++) {
                    try {
                        Class<?> clazz = Class.forName(className, true, cls[i]);
                        IntrospectionUtils.PropertySource src = (IntrospectionUtils.PropertySource)clazz.newInstance();
                        sources[0] = src;
                        initialized = true;
                    } catch (Throwable t) {
                        log.warn("Unable to load property source["+className+"].",t);
                    }
                }
                if ( initialized ) {
                    source = sources;
                }
            }
        }

        // Array order is index order, and empty slots are skipped. Without immutable, a later
        // index overrides an earlier one for the same key.
        for (File f : files) {
            if ( f != null ) {
                // A file that fails does not stop the remaining files.
                String result = processFile(source, f);
                if ( result != null ) {
                    log.error("Error processing(" + f.getName() + ") - " + result);
                }
            }
        }
    }
    
    /**
     * Returns null on success, otherwise the exception message. Properties set before a failure
     * stay set.
     */
    public String processFile(IntrospectionUtils.PropertySource[] source, File f) {
        log.debug("About to process file:"+f);
        InputStream is = null;
        try {
            // Load properties
            OrderedProperties props = new OrderedProperties();
            is = new FileInputStream(f);
            props.load(is);
            Enumeration<Object> keys = props.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Checked against live system properties. When immutable, a key set by an earlier
                // file is also kept, so the first file wins instead of the last.
                if (immutable && System.getProperties().containsKey(key)) {
                    log.debug("Skipping property[" + key +"] from file[" + f.getName() + ". Property is immutable.");
                } else {
                    String value = props.getProperty(key);
                    if ( value != null) {
                        value = IntrospectionUtils.replaceProperties(value, null, source);
                        log.debug("Setting property[" + key +"] from file[" + f.getName() + ". Property may override.");
                        System.setProperty(key, value);
                    } else {
                        log.debug("Skipping property[" + key +"] from file[" + f.getName() + ". Value is null.");
                    }
                }
            }
        } catch (Exception x) {
            log.warn("Unable to process property file.", x);
            return x.getMessage();
        } finally {
            try {
                if ( is != null ) {
                    is.close();
                }
            } catch (IOException ioe) {
                //ignore
            }
        }
        return null;
    }

    private static class SystemPropertySource implements IntrospectionUtils.PropertySource {
        public String getProperty(String key) {
            return System.getProperty(key);
        }
    }

}
