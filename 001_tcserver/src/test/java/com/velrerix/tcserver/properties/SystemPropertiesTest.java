/*
 * Tests the SystemProperties listener, which loads numbered property files into system properties.
 * Files are given as file.N attributes and loaded on a trigger attribute, on the server's init, or
 * through processFiles. Later files override earlier ones, and ${...} references resolve against
 * properties already set. tearDown clears every key a test sets, including the digester property
 * source and the passphrase, so no test leaks into the next.
 */
package com.velrerix.tcserver.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.logging.Level;

import org.apache.catalina.core.StandardServer;
import org.junit.After;
import org.junit.Test;

import com.velrerix.tcserver.security.TcDecoder;
import com.velrerix.tcserver.test.LogCapture;
import static com.velrerix.tcserver.test.TestFiles.file;

public class SystemPropertiesTest {

    /**
     * Captures the listener's log records so tests can count warnings; it is closed after each
     * test.
     */
    private final LogCapture log = new LogCapture(SystemProperties.class);

    @After
    public void tearDown() {
        log.close();
        // These keys are JVM-wide, so each must be cleared or the next test would see stale
        // values. A test that sets a new key must add it here.
        for (String key : new String[] { "sp.a", "sp.b", "sp.c", "sp.fixed", "sp.secret", "sp.plain", "sp.enc",
                "org.apache.tomcat.util.digester.PROPERTY_SOURCE", "com.velrerix.tcserver.security.PropertyDecoder.passphrase" }) {
            System.clearProperty(key);
        }
    }

    @Test
    public void setsTheFilesInIndexAndFileOrderWhenTriggered() throws Exception {
        SystemProperties listener = new SystemProperties();
        // as Tomcat's digester gives the attributes: file.2 before file.1, then trigger
        listener.setProperty("file.2", file("sp.a=second\nsp.c=${sp.b}-c\n").getPath());
        listener.setProperty("file.1", file("sp.a=first\nsp.b=${sp.a}-b\n").getPath());
        assertNull(System.getProperty("sp.a"));
        // Setting trigger loads file.1 and then file.2 by index, not in the order they were given,
        // so sp.a ends as "second".
        listener.setProperty("trigger", "true");

        assertEquals("second", System.getProperty("sp.a"));
        // sp.b was set after sp.a of the same file, sp.c after sp.b of the earlier one
        assertEquals("first-b", System.getProperty("sp.b"));
        assertEquals("first-b-c", System.getProperty("sp.c"));

        // immutable keeps a property that exists and sets a new one
        System.setProperty("sp.fixed", "kept");
        SystemProperties immutable = new SystemProperties();
        // With immutable on, a key already in the system properties keeps its value, and only
        // absent keys are written.
        immutable.setImmutable(true);
        immutable.setProperty("file.1", file("sp.fixed=changed\nsp.secret=new\n").getPath());
        immutable.setProperty("trigger", "true");
        assertEquals("kept", System.getProperty("sp.fixed"));
        assertEquals("new", System.getProperty("sp.secret"));
    }

    @Test
    public void setsTheFilesWhenTheServerItListensToInitializes() throws Exception {
        SystemProperties listener = new SystemProperties();
        listener.setProperty("file.1", file("sp.a=set at init\n").getPath());
        // The listener is registered on a StandardServer, so the init lifecycle event, not a
        // trigger, loads the file.
        StandardServer server = new StandardServer();
        server.addLifecycleListener(listener);
        server.init();
        assertEquals("set at init", System.getProperty("sp.a"));
        server.destroy();
    }

    @Test
    public void badFileSettingsAreOnlyWarnedAbout() throws Exception {
        SystemProperties listener = new SystemProperties();
        String path = file("sp.a=1\n").getPath();
        // Every bad setting still returns true, so the attribute is accepted and the problem is
        // only logged as a warning.
        assertTrue(listener.setProperty("file.1", "/does/not/exist.properties"));
        assertTrue(listener.setProperty("file.x", path));
        // Index 1000 is refused as too large, and file.3 given twice is refused the second time as
        // non unique.
        assertTrue(listener.setProperty("file.1000", path));
        assertTrue(listener.setProperty("file.3", path));
        assertTrue(listener.setProperty("file.3", path));
        assertTrue(listener.setProperty("other", path));

        assertEquals(1, log.count(Level.WARNING, "does not exist"));
        assertEquals(1, log.count(Level.WARNING, "invalid index:x"));
        assertEquals(1, log.count(Level.WARNING, "too large index:1000"));
        assertEquals(1, log.count(Level.WARNING, "non unique index:3"));
        assertEquals(1, log.count(Level.WARNING, "Invalid property(other)"));
        // processFiles loads the valid entry, file.3, which gives sp.a the value 1.
        listener.processFiles();
        assertEquals("1", System.getProperty("sp.a"));
    }

    @Test
    public void takesThePropertySourceOfTheDigester() throws Exception {
        // PROPERTY_SOURCE names PropertyDecoder, whose constructor throws unless the passphrase
        // property is already set.
        System.setProperty("com.velrerix.tcserver.security.PropertyDecoder.passphrase", "pass");
        String cipher = new TcDecoder("pass").encrypt("plain secret");
        System.setProperty("sp.enc", "tcEnc://" + cipher);
        System.setProperty("org.apache.tomcat.util.digester.PROPERTY_SOURCE", "com.velrerix.tcserver.security.PropertyDecoder");
        SystemProperties listener = new SystemProperties();
        // References in the file go through that source: the prefixed ciphertext in sp.enc is
        // decrypted, and user.name, which has no prefix, passes through unchanged.
        listener.setProperty("file.1", file("sp.secret=${sp.enc}\nsp.plain=${user.name}\n").getPath());
        listener.processFiles();
        assertEquals("plain secret", System.getProperty("sp.secret"));
        assertEquals(System.getProperty("user.name"), System.getProperty("sp.plain"));
    }
}
