/*
 * Tests JmxAuthenticator against one password file that holds a comment, a one-word line, a
 * clear-text password, an encoded one and an undecodable one. It checks which credential shapes
 * are refused, and that without a passphrase an encoded-looking value matches only as literal
 * text.
 */
package com.velrerix.tcserver.serviceability.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.junit.After;
import org.junit.Test;

import com.velrerix.tcserver.security.TcDecoder;
import com.velrerix.tcserver.test.TestFiles;

public class JmxAuthenticatorTest {

    @After
    public void tearDown() {
        // Clears the passphrase after every test so the test without one really runs without it.
        System.clearProperty(EncodedPasswordsCheck.PASSPHRASE);
    }

    /**
     * Passes only when authenticate throws SecurityException.
     */
    private static void assertRefused(JmxAuthenticator authenticator, Object credentials) {
        try {
            authenticator.authenticate(credentials);
            fail("authenticated " + credentials);
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void authenticatesTheUsersOfThePasswordFile() throws Exception {
        System.setProperty(EncodedPasswordsCheck.PASSPHRASE, "pass");
        // The lines are a comment, a user with no password, a clear-text user, an encoded user and
        // a user whose value is not ciphertext.
        File passwords = TestFiles.file("# admin commented\noneword\nplain plain-pass\n"
                + "enc tcEnc://" + new TcDecoder("pass").encrypt("enc-pass") + "\n"
                + "bad tcEnc://not-a-ciphertext\n");
        JmxAuthenticator authenticator = new JmxAuthenticator(passwords);

        Subject subject = authenticator.authenticate(new String[] { "plain", "plain-pass" });
        // The subject's first principal is a JMXPrincipal named after the user.
        assertEquals(new JMXPrincipal("plain"), subject.getPrincipals().iterator().next());
        authenticator.authenticate(new String[] { "enc", "enc-pass" });

        // Null, a one-element array, a non-String array and a plain String must all be refused.
        assertRefused(authenticator, null);
        assertRefused(authenticator, new String[] { "plain" });
        assertRefused(authenticator, new Integer[] { 1, 2 });
        assertRefused(authenticator, "plain plain-pass");
        // A blank user or a blank password does not match.
        assertRefused(authenticator, new String[] { " ", "plain-pass" });
        assertRefused(authenticator, new String[] { "plain", " " });
        assertRefused(authenticator, new String[] { "plain", "wrong" });
        // The comment line defines no user named "#", and the one-word line defines no user at
        // all.
        assertRefused(authenticator, new String[] { "#", "admin" });
        assertRefused(authenticator, new String[] { "oneword", "oneword" });
        assertRefused(authenticator, new String[] { "nobody", "plain-pass" });
        // The bare prefix is not accepted in place of the decoded password.
        assertRefused(authenticator, new String[] { "enc", "tcEnc://" });
        // an undecodable password refuses its user
        assertRefused(authenticator, new String[] { "bad", "tcEnc://not-a-ciphertext" });
    }

    @Test
    public void withoutAPassphraseOnlyClearTextPasswordsMatch() throws Exception {
        File passwords = TestFiles.file("plain plain-pass\nenc tcEnc://abc\n");
        JmxAuthenticator authenticator = new JmxAuthenticator(passwords);
        authenticator.authenticate(new String[] { "plain", "plain-pass" });
        authenticator.authenticate(new String[] { "enc", "tcEnc://abc" });
    }
}
