package com.velrerix.tcserver.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Test;

import com.velrerix.tcserver.test.TestFiles;

public class TcDecoderTest {

    @After
    public void tearDown() {
        System.setProperty("catalina.home", TestFiles.BUILT_HOME.getPath());
        System.clearProperty("com.velrerix.tcserver.security.TcDecoder.classpath");
    }

    @Test
    public void decryptsWhat001sDecoderEncrypts() throws Exception {
        File home = TestFiles.catalinaHome();
        System.setProperty("catalina.home", home.getPath());
        System.setProperty("com.velrerix.tcserver.security.TcDecoder.classpath", "${catalina.home}/lib/security/bcprov-jdk15on-1.70.jar");

        TcDecoder decoder = new TcDecoder("passphrase");
        String cipher = decoder.encrypt("secret value");
        assertNotEquals("secret value", cipher);
        assertEquals("secret value", new TcDecoder("passphrase").decrypt(cipher));

        // 001's TcDecoder, which 003's hides on this classpath, from 001's own jar
        URLClassLoader loader001 = new URLClassLoader(new URL[] {
                PropertyDecoder.class.getProtectionDomain().getCodeSource().getLocation(),
                org.apache.juli.logging.LogFactory.class.getProtectionDomain().getCodeSource().getLocation() }, null);
        Object decoder001 = loader001.loadClass(TcDecoder.class.getName()).getConstructor(String.class).newInstance("passphrase");
        String cipher001 = (String) decoder001.getClass().getMethod("encrypt", String.class).invoke(decoder001, "from 001");
        assertEquals("from 001", decoder.decrypt(cipher001));
        loader001.close();
    }
}
