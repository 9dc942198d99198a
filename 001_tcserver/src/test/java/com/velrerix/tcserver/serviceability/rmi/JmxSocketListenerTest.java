/*
 * Tests JmxSocketListener as the server would drive it. start configures a listener on a free
 * localhost port with password and access files. init fires AFTER_INIT_EVENT, and tearDown stops
 * whatever listener the test left in the field. mayWrite and assertRefused connect through
 * EncodedPasswordsCheck.connect and tell readwrite, readonly and refused users apart. The cases
 * cover clear and encoded password files, SSL through the custom client factory, LDAP through a
 * JAAS login entry, no port, and detection of encoded passwords.
 */
package com.velrerix.tcserver.serviceability.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.security.auth.login.Configuration;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;
import org.junit.After;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.velrerix.tcserver.security.PropertyDecoder;
import com.velrerix.tcserver.test.TestFiles;

public class JmxSocketListenerTest {

    /**
     * Held so tearDown can stop the listener even when a test fails.
     */
    private JmxSocketListener listener;

    @After
    public void tearDown() {
        if (listener != null) {
            // Stops the server so its port and RMI exports do not leak into the next test.
            listener.lifecycleEvent(new LifecycleEvent(new StandardServer(), Lifecycle.STOP_EVENT, null));
        }
        System.clearProperty(EncodedPasswordsCheck.PASSPHRASE);
        // The LDAP test sets the JAAS configuration property, so it is cleared here for later
        // tests.
        System.clearProperty("java.security.auth.login.config");
    }

    /** A listener on a free port of this machine, authenticating with these files, started as the server starts it. */
    JmxSocketListener start(String passwords, String access) throws IOException {
        // Only configures the listener; nothing listens until init fires the event.
        listener = new JmxSocketListener();
        listener.setAddress("localhost");
        listener.setPort(EncodedPasswordsCheck.freePort());
        listener.setAuthenticate(true);
        listener.setPasswordFile(TestFiles.file(passwords).getPath());
        listener.setAccessFile(TestFiles.file(access).getPath());
        return listener;
    }

    void init() {
        listener.lifecycleEvent(new LifecycleEvent(new StandardServer(), Lifecycle.AFTER_INIT_EVENT, null));
    }

    JMXConnector connect(String user, String password, Map<String, Object> env) throws IOException {
        return EncodedPasswordsCheck.connect(listener.getPort(), user, password, env);
    }

    /** Connects, reads an attribute and runs an operation; false when the operation is not allowed. */
    boolean mayWrite(String user, String password) throws Exception {
        return mayWrite(user, password, new HashMap<String, Object>());
    }

    /**
     * The attribute is read first, so a refused read throws instead of reading as false; the
     * connector is closed in every case.
     */
    boolean mayWrite(String user, String password, Map<String, Object> env) throws Exception {
        JMXConnector connector = connect(user, password, env);
        try {
            MBeanServerConnection server = connector.getMBeanServerConnection();
            ObjectName memory = new ObjectName("java.lang:type=Memory");
            server.getAttribute(memory, "Verbose");
            try {
                server.invoke(memory, "gc", null, null);
                return true;
            } catch (SecurityException x) {
                return false;
            }
        } finally {
            connector.close();
        }
    }

    void assertRefused(String user, String password) throws Exception {
        try {
            connect(user, password, new HashMap<String, Object>()).close();
            fail(user + " connected with " + password);
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void servesJmxToTheUsersOfAPlainPasswordFile() throws Exception {
        // The admin may run gc, the reader connects but may not, and a wrong password fails at
        // connect.
        start("admin admin-pass\nreader reader-pass\n", "admin readwrite\nreader readonly\n");
        init();
        assertTrue(mayWrite("admin", "admin-pass"));
        assertFalse(mayWrite("reader", "reader-pass"));
        assertRefused("admin", "wrong");
    }

    @Test
    public void decodesTheEncodedPasswordsOfAPasswordFile() throws Exception {
        // Both prefixes must be recognised as encoded.
        EncodedPasswordsCheck.assertServesUsersOf("tcEnc://");
        EncodedPasswordsCheck.assertServesUsersOf("S2ENC://");
    }

    @Test
    public void servesJmxOverSslThroughTheCustomClientFactory() throws Exception {
        File keystore = new File(Files.createTempDirectory("ssl").toFile(), "keystore.p12");
        // keytool makes a self-signed RSA key pair for CN=localhost in a PKCS12 store, valid for 2
        // days, with the same password for store and key.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "jmx", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        // A non-zero exit code means the keystore was not made.
        assertEquals(0, keytool.waitFor());
        start("admin admin-pass\n", "admin readwrite\n");
        listener.setUseSSL(true);
        // false selects the module's own client socket factory instead of the JDK's.
        listener.setUseJdkClientFactory(false);
        listener.setKeystoreFile(keystore.getPath());
        listener.setKeystorePass("changeit");
        listener.setKeystoreType("PKCS12");
        // The keystore also serves as the truststore, so the server trusts its own self-signed
        // certificate.
        listener.setTruststoreFile(keystore.getPath());
        listener.setTruststorePass("changeit");
        init();

        Map<String, Object> env = new HashMap<String, Object>();
        // Under this key the JNDI RMI lookup uses the given socket factory, so the registry is
        // reached over SSL too.
        env.put("com.sun.jndi.rmi.factory.socket", new CustomSslClientFactory(keystore.getPath(), "changeit",
                keystore.getPath(), "changeit", "PKCS12", InetAddress.getByName("localhost")));
        assertTrue(mayWrite("admin", "admin-pass", env));
        try {
            // a plain client gets no answer from the SSL registry
            mayWrite("admin", "admin-pass");
            fail("connected without SSL");
        } catch (IOException expected) {
        }
    }

    @Test
    public void authenticatesWithTheLdapEntryOfTheLoginConfiguration() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 gives the in-memory directory an ephemeral port, read back below with
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("localhost"), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: top", "objectClass: inetOrgPerson",
                "uid: alice", "cn: Alice", "sn: Alice", "userPassword: alice-pass");
        directory.startListening();
        try {
            // A JAAS entry named JmxLdap that checks the user against the directory with
            // LdapLoginModule, looking the entry up as uid={USERNAME} under ou=people.
            File login = TestFiles.file("JmxLdap {\n  com.sun.security.auth.module.LdapLoginModule REQUIRED\n"
                    + "    userProvider=\"ldap://localhost:" + directory.getListenPort() + "/ou=people,dc=example,dc=com\"\n"
                    + "    userFilter=\"(uid={USERNAME})\"\n    useSSL=false;\n};\n");
            System.setProperty("java.security.auth.login.config", login.getPath());
            // refresh makes the JAAS configuration reread the file named by the property just set.
            Configuration.getConfiguration().refresh();
            // the password file's own user is not asked
            start("bob bob-pass\n", "alice readwrite\n");
            // With an LDAP entry set, users are checked against the directory, so bob from the
            // password file is refused.
            listener.setLdapConfigEntry("JmxLdap");
            init();
            assertTrue(mayWrite("alice", "alice-pass"));
            // the refusal carries the directory's context, which the client can't read: refused all the same
            for (String[] user : new String[][] { { "alice", "wrong" }, { "bob", "bob-pass" } }) {
                try {
                    connect(user[0], user[1], new HashMap<String, Object>()).close();
                    fail(user[0] + " connected");
                } catch (SecurityException expected) {
                } catch (java.rmi.UnmarshalException expected) {
                }
            }
        } finally {
            // true also closes the directory's open connections.
            directory.shutDown(true);
        }
    }

    @Test
    public void leavesJmxOffWithoutAPort() throws Exception {
        listener = new JmxSocketListener();
        // With no port set, init leaves jmxServer null.
        init();
        assertEquals(null, listener.jmxServer);
    }

    @Test
    public void findsEncodedPasswordsInAnyCase() throws Exception {
        // A local listener that is never started, so tearDown has nothing to stop for it.
        JmxSocketListener listener = new JmxSocketListener();
        // Prefixes match regardless of case.
        assertTrue(listener.hasEncodedPasswords(TestFiles.file("a plain\nb TCENC://xyz\n").getPath()));
        assertTrue(listener.hasEncodedPasswords(TestFiles.file("b s2enc://xyz\n").getPath()));
        // A prefix on a commented line does not count, and a line with no password is skipped.
        assertFalse(listener.hasEncodedPasswords(TestFiles.file("# c tcEnc://xyz\na plain\nd\n").getPath()));
        // A missing path, null and a directory all give false rather than an exception.
        assertFalse(listener.hasEncodedPasswords("/does/not/exist"));
        assertFalse(listener.hasEncodedPasswords(null));
        assertFalse(listener.hasEncodedPasswords(Files.createTempDirectory("dir").toString()));
        assertEquals("tcenc://", PropertyDecoder.ENC_PREFIX);
    }
}
