/*
 * Starts a JmxSocketListener with password authentication and checks it over a real JMX
 * connection. The admin's password is stored encoded behind the given prefix, and the reader's
 * password is clear text. The admin may run an operation, the reader may only read, and a wrong
 * password is refused. The passphrase property, the temporary files and the listener are set up
 * and torn down within one call.
 */
package com.velrerix.tcserver.serviceability.rmi;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;

import com.velrerix.tcserver.security.TcDecoder;
import com.velrerix.tcserver.test.TestFiles;

/**
 * Starts the module's own JmxSocketListener as its server.xml does (bind, port, authenticate, files)
 * with an encoded admin password, and checks who may connect, read and write.
 */
public class EncodedPasswordsCheck {

    /**
     * The encoded password decodes only when this property holds the passphrase that TcDecoder was
     * given to encrypt it, "pass" in both places here.
     */
    static final String PASSPHRASE = "com.velrerix.tcserver.security.PropertyDecoder.passphrase";

    /**
     * Port 0 makes the operating system pick a free port, and the socket is closed before
     * returning so the listener can bind that port itself.
     */
    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Connects to the listener's port of this machine as this user, with the other settings of env. */
    static JMXConnector connect(int port, String user, String password, Map<String, Object> env) throws IOException {
        // Writes into the caller's map, so a map passed in is changed; JMX remote expects the
        // credentials as a two-element String array of user and password.
        env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
        // The RMI connector and the registry holding the jmxrmi name are both reached on the same
        // port.
        return JMXConnectorFactory.connect(new JMXServiceURL(
                "service:jmx:rmi://localhost:" + port + "/jndi/rmi://localhost:" + port + "/jmxrmi"), env);
    }

    static MBeanServerConnection connect(int port, String user, String password) throws Exception {
        return connect(port, user, password, new HashMap<String, Object>()).getMBeanServerConnection();
    }

    public static void assertServesUsersOf(String prefix) throws Exception {
        System.setProperty(PASSPHRASE, "pass");
        JmxSocketListener listener = new JmxSocketListener();
        try {
            listener.setBind("localhost");
            listener.setPort(freePort());
            listener.setAuthenticate(true);
            listener.setPasswordFile(TestFiles.file(
                    "admin " + prefix + new TcDecoder("pass").encrypt("admin-pass") + "\nreader reader-pass\n").getPath());
            listener.setAccessFile(TestFiles.file("admin readwrite\nreader readonly\n").getPath());
            // The listener starts serving on AFTER_INIT_EVENT; the new StandardServer only serves
            // as the event source.
            listener.lifecycleEvent(new LifecycleEvent(new StandardServer(), Lifecycle.AFTER_INIT_EVENT, null));

            ObjectName memory = new ObjectName("java.lang:type=Memory");
            // gc is an operation, so it succeeds only for a readwrite user.
            connect(listener.getPort(), "admin", "admin-pass").invoke(memory, "gc", null, null);
            MBeanServerConnection reader = connect(listener.getPort(), "reader", "reader-pass");
            reader.getAttribute(memory, "Verbose");
            try {
                // An operation by a readonly user must throw SecurityException.
                reader.invoke(memory, "gc", null, null);
                fail("a readonly user ran an operation");
            } catch (SecurityException expected) {
            }
            try {
                connect(listener.getPort(), "admin", "wrong");
                fail("a wrong password connected");
            } catch (SecurityException expected) {
            }
        } finally {
            // Stopping releases the port, and clearing the property keeps later tests from
            // decoding with this passphrase.
            listener.lifecycleEvent(new LifecycleEvent(new StandardServer(), Lifecycle.STOP_EVENT, null));
            System.clearProperty(PASSPHRASE);
        }
    }
}
