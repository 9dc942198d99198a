/*
 * Holds static Oracle factory checks that JUnit test classes call; each check builds its own
 * naming setup and server data source. The wrapper checks give a JNDI Reference to
 * OracleDataSourceWrapper, then inspect the DataSourceProxy's delegate and the settings it
 * applies. The proxy-factory checks bind the server resource in a global context, link names to it
 * through ResourceLinkRef and OracleProxyDataSourceFactory, and then watch proxy sessions, pooled
 * reuse, refused sessions and globals of the wrong type. global must run before link, because link
 * registers access on the context that global installs.
 */
package com.velrerix.tcserver.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.naming.NamingContext;
import org.apache.naming.ResourceLinkRef;
import org.apache.naming.ResourceRef;
import org.apache.naming.factory.ResourceLinkFactory;

import com.velrerix.stubs.oracle.OracleServerDataSource;
import com.velrerix.tcserver.test.LogCapture;

/**
 * Checks of the module's own Oracle factories, on the Oracle server stand-in.
 */
public class OracleFactoriesCheck {

    /**
     * Builds a Reference as a resource entry carries it, with the wrapper as its factory. It
     * checks that the string addresses reach the OracleDataSource delegate and that autoCommit
     * stays on the proxy as a Boolean.
     */
    public static void assertWrapperBuildsTheResourcesDataSource() throws Exception {
        Reference ref = new Reference("oracle.jdbc.pool.OracleDataSource", OracleDataSourceWrapper.class.getName(), null);
        ref.add(new StringRefAddr("url", "jdbc:oracle:thin:@//localhost:1521/XE"));
        ref.add(new StringRefAddr("user", "scott"));
        ref.add(new StringRefAddr("password", "tiger"));
        ref.add(new StringRefAddr("autoCommit", "false"));
        // The naming context argument is null and the environment is empty, so the result here
        // rests only on the reference's addresses.
        Object ds = new OracleDataSourceWrapper().getObjectInstance(ref, new CompositeName("jdbc/oracle"), null, new Hashtable<Object, Object>());
        OracleDataSource delegate = (OracleDataSource) ((OracleDataSourceWrapper.DataSourceProxy) ds).delegate;
        assertEquals("jdbc:oracle:thin:@//localhost:1521/XE", delegate.getURL());
        assertEquals("scott", delegate.getUser());
        assertEquals(Boolean.FALSE, ((OracleDataSourceWrapper.DataSourceProxy) ds).autoCommit);
    }

    /**
     * Checks that every connection from the proxy, with or without credentials, gets autoCommit,
     * isolation, catalog and read-only mode from the settings. It also checks that a setting the
     * server rejects closes the connection before the error reaches the caller.
     */
    public static void assertProxyAppliesTheSettingsToEachConnection() throws Exception {
        OracleServerDataSource server = new OracleServerDataSource();
        server.setUser("scott");
        Properties settings = new Properties();
        settings.setProperty("autoCommit", "false");
        settings.setProperty("transactionIsolation", String.valueOf(Connection.TRANSACTION_SERIALIZABLE));
        settings.setProperty("catalog", "sales");
        settings.setProperty("readOnly", "true");
        OracleDataSourceWrapper.DataSourceProxy proxy = new OracleDataSourceWrapper.DataSourceProxy(server, settings);
        for (Connection con : new Connection[] { proxy.getConnection(), proxy.getConnection("scott", "tiger") }) {
            assertFalse(con.getAutoCommit());
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, con.getTransactionIsolation());
            assertEquals("sales", con.getCatalog());
            assertTrue(con.isReadOnly());
        }

        // an isolation the server does not know: the connection is closed and the error thrown
        settings.setProperty("transactionIsolation", String.valueOf(Connection.TRANSACTION_READ_UNCOMMITTED));
        proxy = new OracleDataSourceWrapper.DataSourceProxy(server, settings);
        // The connection comes straight from the server, not the proxy, so the test holds it and
        // can see that init closed it after the refusal.
        Connection con = server.getConnection();
        try {
            proxy.init(con);
            fail("took an isolation level the server does not know");
        } catch (SQLException expected) {
        }
        assertTrue(con.isClosed());
    }

    /**
     * Registers global access for the name, then builds a ResourceLinkRef to the global
     * oracleServer with the proxy factory as its factory. Username and password are added only
     * when non-null, so the missing-credential cases can be built. The factory receives a null
     * context and a null environment.
     */
    private static DataSource link(NamingContext global, String name, String type, String username, String password) throws Exception {
        ResourceLinkFactory.registerGlobalResourceAccess(global, name, "oracleServer");
        Reference ref = new ResourceLinkRef(type, "oracleServer", OracleProxyDataSourceFactory.class.getName(), null);
        if (username != null) {
            ref.add(new StringRefAddr("username", username));
        }
        if (password != null) {
            ref.add(new StringRefAddr("password", password));
        }
        return (DataSource) new OracleProxyDataSourceFactory().getObjectInstance(ref, new CompositeName(name), null, null);
    }

    /**
     * Binds the given object as oracleServer in a fresh naming context and installs that context
     * as ResourceLinkFactory's global context; link relies on this having run first.
     */
    private static NamingContext global(Object server) throws NamingException {
        NamingContext global = new NamingContext(new Hashtable<String, Object>(), "global");
        global.bind("oracleServer", server);
        ResourceLinkFactory.setGlobalContext(global);
        return global;
    }

    /**
     * Checks four things. Each link opens a proxy session as its own user over the shared server
     * user. A closed connection comes back from the pool and switches user between links. Explicit
     * credentials on getConnection still yield the link's user. A link missing its username or
     * password is a NamingException.
     */
    public static void assertProxyFactoryOpensAProxySessionPerLink() throws Exception {
        // the global resource of the stand-in, as server.xml declares it
        ResourceRef server = new ResourceRef(OracleServerDataSource.class.getName(), null, "", "Container", true,
                "org.apache.naming.factory.BeanFactory", null);
        // The server connects as the proxy user, and the linked users' sessions are opened through
        // that connection.
        server.add(new StringRefAddr("user", "proxy_user"));
        NamingContext global = global(server);
        DataSource alice = link(global, "jdbc/alice", "oracle.jdbc.pool.OracleDataSource", "alice", "alice-pass");
        DataSource bob = link(global, "jdbc/bob", "oracle.jdbc.pool.OracleDataSource", "bob", "bob-pass");

        OracleConnection con = (OracleConnection) alice.getConnection();
        assertTrue(con.isProxySession());
        assertEquals("alice", con.getUserName());
        con.close();
        // the pooled connection keeps alice's session for alice, and switches it for bob and back
        assertSame(con, alice.getConnection());
        assertEquals("alice", con.getUserName());
        assertSame(con, bob.getConnection());
        assertEquals("bob", con.getUserName());
        // The credentials passed to getConnection do not change the session user: the link's own
        // user still applies.
        assertEquals("alice", ((OracleConnection) alice.getConnection("proxy_user", "secret")).getUserName());

        // Each pair leaves out one credential, first the username and then the password.
        for (String[] missing : new String[][] { { null, "pass" }, { "carol", null } }) {
            try {
                link(global, "jdbc/carol", "oracle.jdbc.pool.OracleDataSource", missing[0], missing[1]);
                fail("linked without username or password");
            } catch (NamingException expected) {
            }
        }
    }

    /**
     * Checks that when opening the proxy session fails, the connection taken from the server is
     * closed rather than kept, and the SQLException reaches the caller.
     */
    public static void assertAProxySessionRefusedHandsTheConnectionBack() throws Exception {
        OracleServerDataSource server = new OracleServerDataSource();
        server.setUser("proxy_user");
        // The connection is taken and closed once, so that, as the pooled reuse in the link check
        // shows, the data source below is handed this same connection. The final isClosed check
        // then looks at it.
        Connection con = server.getConnection();
        con.close();
        // An anonymous subclass overrides openProxySession to throw, as a server that refuses the
        // proxy grant would; no naming setup is involved.
        DataSource refused = new OracleProxyDataSourceFactory.OracleProxyDataSource("alice", "alice-pass", server) {
            @Override
            protected void openProxySession(OracleConnection conn) throws SQLException {
                // as a server where alice granted no connect through proxy_user
                throw new SQLException("ORA-28150: proxy not authorized to connect as client");
            }
        };
        try {
            refused.getConnection();
            fail("opened a refused proxy session");
        } catch (SQLException expected) {
        }
        assertTrue(con.isClosed());
    }

    /**
     * Checks that when the global behind a link is a plain Object, the factory returns that object
     * itself and logs one SEVERE line that names the link.
     */
    public static void assertProxyFactoryHandsBackAnyOtherGlobal() throws Exception {
        Object other = new Object();
        NamingContext global = global(other);
        // Closed in finally, so the capture ends even when an assertion fails.
        LogCapture log = new LogCapture(OracleProxyDataSourceFactory.class);
        try {
            ResourceLinkFactory.registerGlobalResourceAccess(global, "jdbc/other", "oracleServer");
            Reference ref = new ResourceLinkRef("java.lang.Object", "oracleServer", OracleProxyDataSourceFactory.class.getName(), null);
            ref.add(new StringRefAddr("username", "alice"));
            ref.add(new StringRefAddr("password", "alice-pass"));
            assertSame(other, new OracleProxyDataSourceFactory().getObjectInstance(ref, new CompositeName("jdbc/other"), null, null));
            assertEquals(1, log.count(Level.SEVERE, "Misconfigured datasource[jdbc/other]"));
        } finally {
            log.close();
        }
    }
}
