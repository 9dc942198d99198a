package com.velrerix.tcserver.serviceability.rmi;

import static org.junit.Assert.fail;

import java.io.File;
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

    static final String PASSPHRASE = "com.velrerix.tcserver.security.PropertyDecoder.passphrase";

    static File file(String content) throws IOException {
        return TestFiles.file(content);
    }

    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    static MBeanServerConnection connect(int port, String user, String password) throws Exception {
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(
                "service:jmx:rmi://localhost:" + port + "/jndi/rmi://localhost:" + port + "/jmxrmi"), env);
        return connector.getMBeanServerConnection();
    }

    public static void assertServesUsersOf(String prefix) throws Exception {
        System.setProperty(PASSPHRASE, "pass");
        JmxSocketListener listener = new JmxSocketListener();
        try {
            listener.setBind("localhost");
            listener.setPort(freePort());
            listener.setAuthenticate(true);
            listener.setPasswordFile(file(
                    "admin " + prefix + new TcDecoder("pass").encrypt("admin-pass") + "\nreader reader-pass\n").getPath());
            listener.setAccessFile(file("admin readwrite\nreader readonly\n").getPath());
            listener.lifecycleEvent(new LifecycleEvent(new StandardServer(), Lifecycle.AFTER_INIT_EVENT, null));

            ObjectName memory = new ObjectName("java.lang:type=Memory");
            connect(listener.getPort(), "admin", "admin-pass").invoke(memory, "gc", null, null);
            MBeanServerConnection reader = connect(listener.getPort(), "reader", "reader-pass");
            reader.getAttribute(memory, "Verbose");
            try {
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
            listener.lifecycleEvent(new LifecycleEvent(new StandardServer(), Lifecycle.STOP_EVENT, null));
            System.clearProperty(PASSPHRASE);
        }
    }
}
