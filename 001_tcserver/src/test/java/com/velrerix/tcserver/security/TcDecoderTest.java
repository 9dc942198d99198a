/*
 * Tests TcDecoder, which encrypts and decrypts using jars it finds under lib/security of
 * catalina.home. setUp points catalina.home at a fresh test home, and tearDown sets it back to the
 * built home, since the property is JVM-wide. findPathToJar must find exactly one jar matching its
 * pattern; a missing directory, no match and several matches each raise TcDecoderException.
 */
package com.velrerix.tcserver.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.velrerix.tcserver.test.TestFiles;

public class TcDecoderTest {

    private File home;

    @Before
    public void setUp() throws IOException {
        home = TestFiles.catalinaHome();
        System.setProperty("catalina.home", home.getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("catalina.home", TestFiles.BUILT_HOME.getPath());
    }

    @Test
    public void encryptsAndDecryptsWithTheJarsOfLibSecurity() throws Exception {
        // A second decoder with the same passphrase also decrypts, which shows the ciphertext
        // depends on the passphrase, not on the instance.
        TcDecoder decoder = new TcDecoder("passphrase");
        String cipher = decoder.encrypt("secret value");
        assertNotEquals("secret value", cipher);
        assertEquals("secret value", decoder.decrypt(cipher));
        assertEquals("secret value", new TcDecoder("passphrase").decrypt(cipher));
        try {
            // A wrong passphrase fails with InvocationTargetException, one of the reflection
            // exceptions that Decoder declares.
            new TcDecoder("other passphrase").decrypt(cipher);
            fail("decrypted with the wrong passphrase");
        } catch (InvocationTargetException expected) {
        }
    }

    @Test
    public void findPathToJarWantsExactlyOneMatch() throws Exception {
        File security = new File(home, "lib/security");
        Pattern bcprov = Pattern.compile("bcprov-jdk15on-(.*).jar");
        assertTrue(TcDecoder.findPathToJar(security, bcprov).endsWith("bcprov-jdk15on-1.70.jar"));

        assertRefused(new File(home, "missing"), bcprov, "does not exist");
        assertRefused(security, Pattern.compile("nothing-(.*).jar"), "Unable to locate a match");
        // Copying the jar under another version number makes two matches, and after that the
        // constructor also refuses with TcDecoderException.
        Files.copy(new File(security, "bcprov-jdk15on-1.70.jar").toPath(), new File(security, "bcprov-jdk15on-1.69.jar").toPath());
        assertRefused(security, bcprov, "More than one match");
        try {
            new TcDecoder("passphrase");
            fail("two provider jars were taken");
        } catch (TcDecoderException expected) {
        }
    }

    /**
     * Expects findPathToJar to throw a TcDecoderException whose message contains the given text.
     */
    private static void assertRefused(File directory, Pattern regex, String message) throws IOException {
        try {
            TcDecoder.findPathToJar(directory, regex);
            fail("found a jar for " + regex);
        } catch (TcDecoderException x) {
            assertTrue(x.getMessage(), x.getMessage().contains(message));
        }
    }
}
